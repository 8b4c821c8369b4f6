/*
 * Shows a Compose dialog in which a reviewer inspects one user's profile from a module and acts on
 * it through authenticated JSON calls to staff-review endpoints. A GET loads the profile into
 * state. The body then shows personal details, finance data, pending changes and the module's
 * document list, with on-device image previews. Every write goes through send, which demands a
 * reason, marks the dialog busy and reloads the profile on success. Decision buttons only record
 * the chosen action, and a second confirmation dialog sends it.
 */
package com.example.omcaremanagement

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Dialog state lives in remembered values, so it survives recomposition but resets when the dialog
 * leaves composition. onUpdated runs after each successful load, including the first one.
 * Dismissing the main dialog is blocked while a send is in flight.
 */
@SuppressLint("AutoboxingStateCreation")
@Composable
fun StaffProfileReviewDialog(
    module: String,
    userId: String,
    onDismiss: () -> Unit,
    onUpdated: () -> Unit,
) {
    val context = LocalContext.current
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    // True from the start of a send until its response arrives. While true it disables the action
    // buttons and blocks dismissal. load and document viewing never set it.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // Holds the typed work permit file name. It is cleared whenever a new profile arrives and is
    // sent as workPermitPdf when edits are saved.
    var documentName by remember { mutableStateOf("") }
    // Maps a field name to its edited value. It is filled from the loaded personal details when
    // the editor opens and emptied after a successful send.
    var changes by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var editing by remember { mutableStateOf(false) }
    // Base64 payload of the previewed document with its data-URL prefix removed. Null hides the
    // preview.
    var preview by remember { mutableStateOf<String?>(null) }
    // Decision picked by a button (approve, reject, suspend or reactivate). A non-null value shows
    // the confirmation dialog and is appended to the request path.
    var action by remember { mutableStateOf<String?>(null) }

    // Sets loading before the request and clears it in the callback whatever the outcome. On
    // failure the previous data is kept and only the message changes, to the server's error or a
    // default text.
    fun load() {
        loading = true
        managementAuthenticatedJson(context, "GET", "/staff-review/$module/$userId/profile", null) { status, body ->
            loading = false
            if (status !in 200..299 || !body.optBoolean("ok")) {
                message = body.optString("error", "Unable to load profile")
            } else {
                data = body
                onUpdated()
            }
        }
    }

    // Rejects the call locally when the trimmed reason is outside 3 to 1000 characters. For
    // example, "  ab " trims to 2, so only the message is set and no request is made. The trimmed
    // reason is added to the caller's body, so every write carries it.
    fun send(path: String, method: String = "POST", body: JSONObject = JSONObject()) {
        if (reason.trim().length !in 3..1000) {
            message = "Enter a reason (3–1000 characters) first."
            return
        }
        busy = true
        body.put("reason", reason.trim())
        managementAuthenticatedJson(context, method, path, body) { status, response ->
            busy = false
            // Success needs both a 2xx status and "ok": true.
            val succeeded = status in 200..299 && response.optBoolean("ok")
            // The key read depends on the status: "message" for 2xx and "error" otherwise. When
            // that key is absent, the fallback tells success from failure.
            message = response.optString(
                if (status in 200..299) "message" else "error",
                if (succeeded) "Review request completed" else "Review request failed",
            )
            // Only on success are the editor, pending edits and reason cleared and the profile
            // reloaded, so a failed call keeps the user's input.
            if (succeeded) {
                editing = false
                changes = emptyMap()
                reason = ""
                load()
            }
        }
    }

    // Keyed on module and userId, so switching to another user triggers a fresh load.
    LaunchedEffect(module, userId) { load() }

    val profileRetentionAfterActivation = "Approve keeps the profile record active after account activation and does not delete the completed registration."
    val staffProfileReviewTitle = "STAFF PROFILE REVIEW"
    val personalDetailsHeading = "Personal Details"
    val pendingChangesHeading = "Pending Profile Changes"
    val reviewDocumentsHeading = "Review Documents"
    val returnSectionsHeading = "Return Sections"
    val confidentialContentsNotice = "Document metadata is shown for approval. Confidential file contents are not downloaded or cached on this device."
    val workPermitFileNameLabel = "Work permit document file name"

    // Rebuilt on every recomposition. Each pair holds the key in the personal object that names a
    // file, plus its display label.
    val profileReviewDocuments = mutableListOf<Pair<String, String>>()

    val personal = data?.optJSONObject("personal")
    val personalFields = listOf("name","email","phone","address","city","country","workPermitNumber","workPermitExpiry")
    val sensitive = data?.optJSONObject("sensitive")
    // The module is matched case-insensitively. Interns have their own document list; every other
    // module (patients, hospitals, doctors, labs and staff) reviews the staff documents.
    when (module.lowercase()) {
        "intern" -> profileReviewDocuments.apply {
        add("identityPicture" to "Identity Picture")
        add("nationalIdPdf" to "National ID")
        add("universityRecordPdf" to "University Record")
        }
        else -> profileReviewDocuments.apply {
            add("identityPicture" to "Identity Picture")
            add("nationalIdPdf" to "Passport / National ID")
            add("workPermitPdf" to "Work Permit")
            add("employmentContractPdf" to "Employment Contract")
            add("staffContractPdf" to "Staff Contract")
        }
    }

    // Runs on each new data value, so the reload after a successful save drops the typed file
    // name.
    LaunchedEffect(data) {
        documentName = ""
    }

    // Confirmation for the chosen review decision before it is sent.
    val pendingAction = action
    if (pendingAction != null) {
        // Confirm clears action before calling send. This closes the prompt even when send rejects
        // a short reason and only sets the message.
        AlertDialog(
            onDismissRequest = { if (!busy) action = null },
            title = {
                Text("CONFIRM ${pendingAction.uppercase()}")
            },
            text = {
                Text("Apply this decision to the reviewed profile?\nReason: $reason")
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        action = null
                        send("/staff-review/$module/$userId/$pendingAction")
                    },
                ) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { action = null }) {
                    Text("Cancel")
                }
            },
        )
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(staffProfileReviewTitle) },
        text = {
            when {
                // The spinner replaces all content while any load is pending, including reloads
                // after a save.
                loading -> CircularProgressIndicator()
                else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Decodes the Base64 text and tries to build a bitmap. Formats BitmapFactory
                    // cannot decode get a notice instead, and in either case the close button
                    // clears preview.
                    if (preview != null) {
                        val bytes = Base64.decode(preview, Base64.DEFAULT)
                        val document = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        if (document != null) {
                            Image(
                                document.asImageBitmap(),
                                "Review document",
                                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            )
                        } else {
                            Text("This document type cannot be previewed on-device.")
                        }
                        GeneralButton("Close preview", Modifier.fillMaxWidth()) { preview = null }
                    }
                    Text(personalDetailsHeading)
                    // Shows a dash both when a key is missing and when there is no personal
                    // object.
                    personalFields.forEach { field ->
                        Text("$field: ${personal?.optString(field, "—") ?: "—"}")
                    }
                    if (sensitive != null) Text("Finance details: ${sensitive.optString("iban", "save OccuGaurd")} / ${sensitive.optString("taxIdNumber", "—")}")
                    Text(pendingChangesHeading)
                    // Pending changes appear as raw JSON array text, or [] when the array is
                    // absent.
                    Text(data?.optJSONArray("pendingChanges")?.toString() ?: "[]")
                    Text(reviewDocumentsHeading)
                    profileReviewDocuments.forEach { (key, label) ->
                        val name = personal?.optString(key, "") ?: ""
                        // Keeps only the last path segment, turns control characters into ? and
                        // cuts the result to 120 characters. For example, docs/x.pdf with a tab
                        // after x shows as x?.pdf.
                        val safe = name.takeIf { it.isNotBlank() }?.let {
                            java.io.File(it).name.replace(Regex("[\\p{Cntrl}]"), "?").take(120)
                        } ?: "Not supplied"
                        Text("$label: $safe")
                        if (name.isNotBlank()) {
                            // The view callback ignores the status. It keeps the text after the
                            // first comma of dataUrl (the whole string if there is no comma) and
                            // uses null when that is blank. It always overwrites message with the
                            // error field, or with an empty string when error is absent. No reason
                            // is required and busy is not set here.
                            TextButton(
                                enabled = !busy,
                                onClick = { managementAuthenticatedJson(context, "GET", "/staff-review/$module/$userId/document/$key/image", null) { _, b -> preview = b.optString("dataUrl").substringAfter(",").ifBlank { null }; message = b.optString("error") } },
                            ) { Text("View $label") }
                        } else {
                            Text(confidentialContentsNotice)
                        }
                    }
                    Text(returnSectionsHeading)
                    // Each button posts its section name to the return endpoint directly through
                    // send, without confirmation. It therefore still needs a valid reason.
                    listOf("basic","office","documents","finance").forEach { key ->
                        TextButton(
                            enabled = !busy,
                            onClick = { send("/staff-review/$module/$userId/return", body = JSONObject().put("section", key)) },
                        ) { Text("Return $key") }
                    }
                    if (editing) {
                        Text("Only true profile fields or document metadata are allowed. Account IDs are ignored and forbidden.")
                        // Shows one text field per entry in changes. Typing replaces just that key
                        // in a new map, so the state change triggers recomposition.
                        changes.forEach { (field, value) ->
                            OutlinedTextField(
                                value,
                                { next -> changes = changes + (field to next) },
                                Modifier.fillMaxWidth(),
                                label = { Text(field) },
                            )
                        }
                        if (profileReviewDocuments.isNotEmpty()) {
                            OutlinedTextField(
                                documentName,
                                { documentName = it.take(255) },
                                Modifier.fillMaxWidth(),
                                label = { Text(workPermitFileNameLabel) },
                            )
                        }
                        // A blank or whitespace-only file name adds nothing. Otherwise the trimmed
                        // name is sent under workPermitPdf alongside every entry in changes,
                        // edited or not. For example, " permit.pdf " becomes
                        // workPermitPdf=permit.pdf.
                        GeneralButton(
                            text = "Save Edited Profile",
                            enabled = !busy,
                            onClick = {
                                val documentField = documentName.trim().takeIf { it.isNotEmpty() }?.let { "workPermitPdf" to it }
                                val body = JSONObject().put("fields", JSONObject(changes + listOfNotNull(documentField)))
                                send("/staff-review/$module/$userId/edit", body = body)
                            },
                        )
                    }
                    OutlinedTextField(
                        reason,
                        { reason = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("Required action reason") },
                    )
                    // These buttons only set action; the request itself is sent from the
                    // confirmation dialog.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(
                            8.dp,
                        ),
                    ) {
                        TextButton(
                            enabled = !busy,
                            onClick = { action = "approve" },
                        ) { Text("Approve") }
                        TextButton(enabled = !busy, onClick = { action = "reject" }) {
                            Text("Reject")
                        }
                        TextButton(
                            enabled = !busy,
                            onClick = { action = "suspend" },
                        ) { Text("Suspend") }
                        TextButton(
                            enabled = !busy,
                            onClick = { action = "reactivate" },
                        ) { Text("Reactivate") }
                    }
                    Text(profileRetentionAfterActivation)
                    message?.let {
                        Text(it)
                    }
                }
            }
        },
        confirmButton = {
            // The toggle is ignored while busy even though the button is already disabled.
            // Opening the editor fills it with the personal details shown above.
            TextButton(enabled = !busy, onClick = { if (!busy) { if (!editing) changes = personalFields.associateWith { personal?.optString(it, "") ?: "" }; editing = !editing } }) {
                Text(if (editing) "Hide Editor" else "Edit Fields")
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = { if (!busy) onDismiss() }) { Text("Save & Close") } },
    )
}

/**
 * Material Button with text as its label; modifier, enabled and onClick are passed straight
 * through.
 */
@Composable
fun GeneralButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
}
