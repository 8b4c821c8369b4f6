/*
 * Renders a column of text for an automated document check. It shows a headline chosen from the
 * label's prefix, then the expiry and reasons when present, and always ends with a fixed reminder
 * to verify the original manually.
 */
package com.example.omcaremanagement

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun DocumentAiBadge(
    label: String,
    reasons: String,
    expiry: String
) {
    Column {
        // Prefixes are tested case-insensitively and in order, so the first match wins: "ok-ish"
        // gives the passed title, and any unmatched label falls to the pending title.
        val title = when {
            label.startsWith("OK", ignoreCase = true) ->
                "AI CHECKS PASSED"
            label.startsWith("DOUBT", ignoreCase = true) ->
                "AI DOUBT - REVIEW REQUIRED"
            label.startsWith("EXPIRED", ignoreCase = true) ->
                "AI EXPIRED - REQUEST CURRENT DOCUMENT"
            label.startsWith("EXPIRING SOON", ignoreCase = true) ->
                "AI NEAR EXPIRY - REVIEW REQUIRED"
            else ->
                "AI CHECK PENDING - MANUAL REVIEW AVAILABLE"
        }

        Text(
            text = title
        )

        // Skips blank values and the literal text "null".
        if (expiry.isNotBlank() && expiry != "null") {
            Text(
                text = "Readable expiry: $expiry"
            )
        }

        if (reasons.isNotBlank()) {
            Text(
                text = reasons
            )
        }

        Text(
            text = "Automated check only. Verify the original and issuer before final approval."
        )
    }
}
