/*
 * Shows the app's root screen, driven by one saved string key. An empty key shows the home list,
 * and each home button stores its own key. A key in sections swaps the scrolling column's content
 * for that section and adds a back button. EXPENSES and SELF_EDIT leave the home list in place and
 * open a dialog after the Surface, so the dialog sits over it. Closing either dialog resets the
 * key to empty.
 */
package com.example.omcaremanagement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Home entries: screen key to button label. A section opens in place of the home; EXPENSES and
// SELF_EDIT open their dialogs over it.
private val homeEntries = listOf(
    "PATIENT" to "PATIENT PROFILE REVIEW",
    "HOSPITAL" to "HOSPITAL PROFILE REVIEW",
    "DOCTOR" to "DOCTOR PROFILE REVIEW",
    "LAB" to "LAB PROFILE REVIEW",
    "STAFF" to "STAFF PROFILE REVIEW",
    "VISIT" to "VISIT QR STICKERS",
    "ADS" to "FOUNDER IN-APP ADS",
    "EXPENSES" to "DAILY EXPENSES",
    "SELF_EDIT" to "EDIT MY PROFILE",
)
/**
 * Only these keys replace the home and get the back button. EXPENSES and SELF_EDIT are left out on
 * purpose: for them the else branch still draws the home beneath their dialog.
 */
private val sections = setOf("PATIENT", "HOSPITAL", "DOCTOR", "LAB", "STAFF", "VISIT", "ADS")

@Composable
fun App() {
    MaterialTheme {
        // rememberSaveable keeps the key across activity recreation. An empty key, or any key no
        // branch names, falls to else and shows the home.
        var screen by rememberSaveable { mutableStateOf("") }
        Surface(Modifier.fillMaxSize()) {
            // Padding is applied after verticalScroll, so it sits inside the scrolled area and the
            // back button scrolls with the section.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (screen in sections) TextButton({ screen = "" }) { Text("BACK TO HOME") }
                // PATIENT, HOSPITAL, DOCTOR and LAB share one review composable, which is told
                // which one through the key.
                when (screen) {
                    "PATIENT", "HOSPITAL", "DOCTOR", "LAB" -> ManagementStaffReviewSection(screen)
                    "STAFF" -> ManagementStaffSection()
                    "VISIT" -> VisitManagementSection(founder = true)
                    "ADS" -> FounderInAppAdsSection()
                    else -> {
                        Text("OMCARE MANAGEMENT", style = MaterialTheme.typography.headlineSmall)
                        // The text stays once the signal has gone above zero. SelfEditTest expects
                        // it after a submitted self-edit raises the signal by one.
                        if (StaffProfileReviewSignal.intValue > 0) Text("Profile changes sent for Founder approval.")
                        homeEntries.forEach { (key, label) ->
                            Button({ screen = key }, Modifier.fillMaxWidth()) { Text(label) }
                        }
                    }
                }
            }
        }
        // This sits outside the Surface so the dialog draws over the home. Both dismissing and
        // submitting return to the home.
        when (screen) {
            "EXPENSES" -> ManagementStaffExpensesDialog(onDismiss = { screen = "" })
            "SELF_EDIT" -> StaffSelfEditDialog(onDismiss = { screen = "" }, onSubmitted = { screen = "" })
        }
    }
}
