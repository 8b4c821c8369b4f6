/*
 * A dialog lets a staff member load their own profile, edit seven contact fields, confirm a new
 * email by OTP, replace their photo and submit the changes. A GET to /profile/me fills both the
 * stored profile and the editable values. On submit, values are compared with the profile and only
 * the changed keys are sent by PATCH; a changed email needs a token from a verified OTP. A
 * successful PATCH or photo upload increments StaffProfileReviewSignal and calls onSubmitted,
 * while the busy flag disables the controls during each request.
 */
package com.example.omcaremanagement

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Incremented each time a self-edit or photo change is submitted successfully.
val StaffProfileReviewSignal: MutableIntState = mutableIntStateOf(0)

/**
 * The insertion order sets the order of the text fields. Each key is both the JSON field name read
 * from the profile and the key sent in the PATCH body.
 */
private val selfFields = linkedMapOf(
    "addressLine1" to "Address line 1",
    "addressLine2" to "Address line 2",
    "city" to "City",
    "state" to "State",
    "postalCode" to "PIN code",
    "mobile" to "Mobile",
    "email" to "Email",
)

/**
 * The counter is incremented before the callback, so code reading StaffProfileReviewSignal sees
 * the new value by the time onSubmitted runs.
 */
private fun onSaved(onSubmitted: () -> Unit) { StaffProfileReviewSignal.intValue += 1; onSubmitted() }

@Composable
fun StaffSelfEditDialog(onDismiss: () -> Unit, onSubmitted: () -> Unit) {
    val context = LocalContext.current
    var profile by remember { mutableStateOf(org.json.JSONObject()) }
    var values by remember { mutableStateOf(emptyMap<String, String>()) }
    var otp by remember { mutableStateOf("") }
    var proof by remember { mutableStateOf("") }
    var verifiedEmail by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Busy starts true, so Submit, Cancel and the photo button stay disabled until the profile
    // load returns.
    var busy by remember { mutableStateOf(true) }
    // This is a shared helper for the email OTP calls. It runs done only on a 2xx status with ok
    // true; otherwise it shows the server error or a default message.
    fun sendRequest(path: String, data: org.json.JSONObject, done: (org.json.JSONObject) -> Unit) {
        busy = true
        managementAuthenticatedJson(context, "POST", path, data) { code, json ->
            busy = false
            if (code in 200..299 && json.optBoolean("ok")) done(json) else message = json.optString("error", "Request failed")
        }
    }
    // With a Unit key, the load runs once when the dialog enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        managementAuthenticatedJson(context, "GET", "/profile/me", null) { code, json ->
            busy = false
            if (code in 200..299 && json.optBoolean("ok")) {
                profile = json.optJSONObject("profile") ?: org.json.JSONObject()
                // The isNull check turns a missing or JSON-null field into an empty string, so the
                // field and the later comparison both start from empty text.
                values = selfFields.keys.associateWith { key -> if (profile.isNull(key)) "" else profile.optString(key) }
            } else message = json.optString("error", "Unable to load profile")
        }
    }
    // GetContent gives a null uri when the user cancels the picker, and then no upload starts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { busy = true; managementStaffUploadUri(context, uri, "/profile/me/photo", false, "") { code, json ->
            busy = false
            if (code in 200..299 && json.optBoolean("ok")) onSaved(onSubmitted) else message = json.optString("error", "Photo upload failed")
        } }
    }
    // Tapping outside the dialog or pressing back does nothing while a request is running.
    AlertDialog(onDismissRequest = { if (!busy) onDismiss() }, confirmButton = { Button(onClick = {
        val changes = org.json.JSONObject()
        values.forEach { (key, value) ->
            val newValue = value.trim().let { if (key == "email") it.lowercase() else it }
            val oldValue = if (profile.isNull(key)) "" else profile.optString(key)
            // The email is compared ignoring case, as the OTP buttons below compare it.
            if (!newValue.equals(oldValue, ignoreCase = key == "email")) changes.put(key, newValue)
        }
        if (changes.length() == 0) message = "No changes to submit"
        else if (changes.has("email") && (proof.isBlank() || verifiedEmail != changes.optString("email"))) message = "Verify the new email first"
        else { if (changes.has("email")) changes.put("emailVerificationToken", proof); busy = true; managementAuthenticatedJson(context, "PATCH", "/profile/me", changes) { code, json ->
            busy = false
            if (code in 200..299 && json.optBoolean("ok")) onSaved(onSubmitted) else message = json.optString("error", "Unable to submit edits")
        } }
    }, enabled = !busy && values.isNotEmpty()) { Text("Submit for approval") } }, dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") } }, title = { Text("Edit profile") }, text = { Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(profile.optString("displayName")); Text(profile.optString("designation")); Text("Only address, mobile, email and photo may change. Every submitted change blocks ON DUTY until Founder approval.")
        selfFields.forEach { (key, label) -> OutlinedTextField(values[key].orEmpty(), {
            values = values + (key to it)
            // Editing the email clears any earlier token, so a proof for a previous address can
            // never be submitted. The submit check also requires verifiedEmail to match the
            // changed email.
            if (key == "email") { proof = ""; verifiedEmail = "" }
        }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(label) }) }
        val targetEmail = values["email"].orEmpty().trim().lowercase()
        val currentEmail = profile.optString("email").lowercase()
        // The OTP controls appear only while the trimmed, lowercased typed email differs from the
        // stored email.
        if (targetEmail != currentEmail) {
            TextButton(onClick = { sendRequest("/profile/me/email-change/request", org.json.JSONObject().put("email", values["email"]?.trim()?.lowercase())) { message = "OTP sent to new email" } }, enabled = !busy) { Text("Send email OTP") }
            OutlinedTextField(otp, { otp = it }, enabled = !busy, label = { Text("Email OTP") })
            TextButton(onClick = {
                val target = values["email"].orEmpty().trim().lowercase()
                val data = org.json.JSONObject().put("email", target).put("otp", otp)
                sendRequest("/profile/me/email-change/verify", data) { json -> proof = json.optString("verificationToken"); verifiedEmail = target; message = "New email verified" }
            }, enabled = !busy) { Text("Verify email") }
        }
        // The photo button stays disabled until the profile has loaded, because values is empty
        // before then.
        OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy && values.isNotEmpty()) { Text("Replace photo") }
        if (busy) CircularProgressIndicator()
        // The same message line shows load errors, validation notes, OTP progress and request
        // failures; each new message replaces the one before.
        if (message.isNotBlank()) Text(message)
    } })
}
