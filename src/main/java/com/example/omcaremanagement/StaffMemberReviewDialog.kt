/*
 * Renders a full-height review dialog for one staff registration, plus a helper that previews a
 * single staff document. The dialog fetches the staff detail JSON from the staff-review endpoint
 * for the given module and user. It then builds its profile, document and request sections
 * straight from that object. Every action runs apiRequest on a new thread, toggles the shared busy
 * flag and writes the outcome into message, and most actions then re-fetch the detail so the lists
 * refresh. Approving or rejecting the whole staff member goes through a confirmation prompt held
 * in confirmAction. A document preview sets a path that DocumentPreview loads with a token and
 * shows as an image, an AI result or a text message.
 */
package com.example.omcaremanagement

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONArray
import org.json.JSONObject

/**
 * onUpdated is called on the worker thread once an action's request succeeds; for a profile save
 * it is called only after the follow-up reload also succeeds.
 */
@Composable
fun StaffProfileReviewDialog(
    title: String,
    module: String,
    userId: String,
    onDismiss: () -> Unit,
    onUpdated: () -> Unit = {}
) {
    val context = LocalContext.current
    // All state is keyed on userId, so opening the dialog for another user starts with empty data,
    // loading set to true and no pending edits.
    val data = remember(userId) { mutableStateOf(JSONObject()) }
    val loading = remember(userId) { mutableStateOf(true) }
    val message = remember(userId) { mutableStateOf("") }
    val reason = remember(userId) { mutableStateOf("") }
    val editing = remember(userId) { mutableStateOf(false) }
    // Holds only the fields the reviewer has typed into; keys absent here show the server value,
    // and a save sends just these keys.
    val profileEdits = remember(userId) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val busy = remember(userId) { mutableStateOf(false) }
    // Holds a relative path, either a document's /view or its /ai-review endpoint; any non-null
    // value opens the preview prompt.
    val preview = remember(userId) { mutableStateOf<String?>(null) }
    val newDocName = remember(userId) { mutableStateOf("") }
    // Null means no prompt is open; true asks to approve the staff member and false asks to
    // reject.
    val confirmAction = remember(userId) { mutableStateOf<Boolean?>(null) }

    // Loads the staff detail when the dialog opens, off the main thread like every request below.
    LaunchedEffect(userId) {
        // Both outcomes clear loading; after a failure data stays an empty object, so every
        // section below renders as an empty list.
        Thread {
            try {
                val json = JSONObject(
                    apiRequest(ApiConfig.baseUrl(context), "/staff-review/$module/$userId").content
                )
                data.value = json
                loading.value = false
            } catch (error: Exception) {
                message.value = error.message ?: "Failed to load staff member."
                loading.value = false
            }
        }.start()
    }

    // The platform default width is turned off so the surface can span the whole screen width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // A bitmap preview comes first so the document is visible above the controls.
        preview.value?.let { url ->
            AlertDialog(
                onDismissRequest = { preview.value = null },
                title = { Text("Document preview") },
                text = { DocumentPreview(context, url) },
                confirmButton = {
                    TextButton(onClick = { preview.value = null }) { Text("Close") }
                }
            )
            // return@let leaves only this let block, so the review surface further down is still
            // composed beneath the preview prompt.
            return@let
        }
        // Confirmation re-prompts before approve/reject.
        confirmAction.value?.let { approving ->
            AlertDialog(
                onDismissRequest = { confirmAction.value = null },
                title = { Text(if (approving) "Approve staff member?" else "Reject staff member?") },
                text = {
                    Text(if (approving) "This will activate the staff member."
                    else "This will reject the staff registration.")
                },
                confirmButton = {
                    Button(onClick = {
                        confirmAction.value = null
                        busy.value = true
                        message.value = ""
                        Thread {
                            try {
                                // Both outcomes share one endpoint prefix with the verb appended,
                                // e.g. /staff-review/{module}/{userId}/approve, and the typed
                                // reason is sent as review_notes.
                                val suffix = if (approving) "approve" else "reject"
                                val response = apiRequest(
                                    ApiConfig.baseUrl(context),
                                    "/staff-review/$module/$userId/$suffix",
                                    method = "POST",
                                    bodyJson = JSONObject().put("review_notes", reason.value)
                                )
                                val payload = JSONObject(response.content)
                                // The server's message is shown when present, otherwise the
                                // generic Updated text; no reload follows, only the parent
                                // callback.
                                message.value = payload.optString("message", "Updated.")
                                onUpdated()
                            } catch (error: Exception) {
                                message.value = error.message ?: "Failed."
                            } finally {
                                // Runs after success or failure, so the controls re-enable either
                                // way.
                                busy.value = false
                            }
                        }.start()
                    }) { Text(if (approving) "Approve" else "Reject") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmAction.value = null }) { Text("Cancel") }
                }
            )
            return@let
        }

        // The surface takes 95% of the window height, and the column inside scrolls when the
        // content is taller.
        Surface(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.95f),
            shape = MaterialTheme.shapes.large
        ) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The spinner and the message sit at the top, above whatever data is already
                // loaded.
                if (loading.value) {
                    CircularProgressIndicator()
                }
                if (message.value.isNotBlank()) {
                    Text(message.value)
                }
                // Missing profile or editableFields keys fall back to empty JSON, so nothing is
                // listed and no field becomes editable.
                val profile = data.value.optJSONObject("profile") ?: JSONObject()
                val editable = (0 until (data.value.optJSONArray("editableFields")
                    ?: JSONArray()).length()).map {
                    data.value.optJSONArray("editableFields")?.optString(it).orEmpty()
                }
                // Keys, IDs and bank account fields are not shown.
                profile.keys().asSequence().toList().forEach { key ->
                    if (key.endsWith("_key") || key.contains("bank_account") ||
                        key == "user_id" || key == "id") return@forEach
                    // A JSON null becomes an empty string, which hides the row outside edit mode
                    // instead of printing null.
                    val value = if (profile.isNull(key)) "" else profile.optString(key)
                    // In edit mode only fields named in editableFields get an input; the other
                    // fields still show as read-only text when non-blank.
                    if (editing.value && key in editable) {
                        OutlinedTextField(
                            value = profileEdits.value[key] ?: value,
                            onValueChange = { profileEdits.value = profileEdits.value + (key to it) },
                            label = { Text(key.replace('_', ' ')) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value
                        )
                    } else if (value.isNotBlank()) {
                        // Underscores become spaces in the label, e.g. date_of_birth shows as
                        // "date of birth: " followed by the value.
                        Text("${key.replace('_', ' ')}: $value")
                    }
                }

                // This one reason text feeds several requests: the staff and document
                // approve/reject calls as review_notes, and the document requests as reason.
                OutlinedTextField(
                    value = reason.value,
                    onValueChange = { reason.value = it },
                    label = { Text("Review comments / document reason") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value
                )
                // Edit mode has no cancel; it ends only after a save succeeds or when the state
                // resets for another userId.
                if (!editing.value) {
                    OutlinedButton(
                        onClick = { editing.value = true },
                        enabled = !busy.value && !loading.value
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Edit, contentDescription = null)
                            Text(" Edit profile data")
                        }
                    }
                } else {
                    Button(
                        onClick = {
                            busy.value = true
                            message.value = ""
                            Thread {
                                try {
                                    val patch = JSONObject()
                                    // Only the changed keys are sent, each as a string, nested
                                    // under profile_data.
                                    profileEdits.value.forEach { (key, value) -> patch.put(key, value) }
                                    apiRequest(
                                        ApiConfig.baseUrl(context),
                                        "/staff-review/$module/$userId/profile",
                                        method = "PATCH",
                                        bodyJson = JSONObject().put("profile_data", patch)
                                    )
                                    // Edit mode and pending edits are cleared before the reload,
                                    // so if the reload fails the save still stands but the error
                                    // replaces the success text.
                                    editing.value = false
                                    profileEdits.value = emptyMap()
                                    message.value = "Saved profile changes."
                                    // Reload the staff detail and notify the parent.
                                    val url = ApiConfig.baseUrl(context)
                                    data.value = JSONObject(apiRequest(url, "/staff-review/$module/$userId").content)
                                    onUpdated()
                                } catch (error: Exception) {
                                    message.value = error.message ?: "Failed to update profile."
                                } finally {
                                    busy.value = false
                                }
                            }.start()
                        },
                        enabled = !busy.value && profileEdits.value.isNotEmpty()
                    ) { Text("Save profile") }
                }
                HorizontalDivider()
                Text("DOCUMENTS")
                // A missing documents array counts as empty and shows the hint text instead of
                // rows.
                val documents = data.value.optJSONArray("documents") ?: JSONArray()
                if (documents.length() == 0) {
                    Text("No documents uploaded. Request any missing paper below.")
                }
                for (i in 0 until documents.length()) {
                    // Entries that are not JSON objects are skipped; each remaining row builds its
                    // endpoints from the document id.
                    val doc = documents.optJSONObject(i) ?: continue
                    val id = doc.optString("id")
                    Text(doc.optString("document_type"))
                    Text(doc.optString("original_file_name"))
                    Text("Status: ${doc.optString("review_status")}")
                    // isNull is also true when the key is absent, so notes appear only when the
                    // server sent a non-null value.
                    if (!doc.isNull("review_notes")) {
                        Text(doc.optString("review_notes"))
                    }
                    val aiLabel = doc.optString("aiLabel")
                    val aiReasons = doc.optJSONArray("aiReasons") ?: JSONArray()
                    // Reasons are joined one per line, e.g. ["blurred", "expired"] becomes
                    // two lines: "blurred" then "expired".
                    val aiSummary = (0 until aiReasons.length()).joinToString("\n") { aiReasons.optString(it) }
                    val aiExpiryDate = doc.optString("aiExpiryDate")
                    DocumentAiBadge(aiLabel, aiSummary, aiExpiryDate)
                    // For example, module care, user 7 and document 12 give
                    // /staff-review/care/7/documents/12, the prefix for the view, approve, reject
                    // and request calls.
                    val base = "/staff-review/$module/$userId/documents/$id"
                    val streamUrl = "$base/view"

                    TextButton(onClick = { preview.value = "$base/view" }) {
                        Icon(Icons.Filled.Visibility, contentDescription = null)
                        Text(" Preview")
                    }
                    // A missing file name falls back to "document"; the mime type is passed as
                    // given, or empty if absent.
                    StaffDocumentDownloadButton(streamUrl, doc.optString("original_file_name", "document"), doc.optString("mime_type"))
                    // The AI review path uses the same preview prompt; DocumentPreview tells it
                    // apart by the JSON body the server returns.
                    TextButton(onClick = { preview.value = "$base/ai-review" }) {
                        Icon(Icons.Filled.AutoAwesome, contentDescription = null)
                        Text(" AI Review")
                    }
                    // Document approve, reject and request all need at least three characters of
                    // reason after trimming, e.g. " ok " trims to two and keeps them disabled.
                    Button(
                        onClick = {
                            busy.value = true
                            message.value = ""
                            Thread {
                                try {
                                    apiRequest(
                                        ApiConfig.baseUrl(context), "$base/approve",
                                        method = "POST",
                                        bodyJson = JSONObject().put("review_notes", reason.value)
                                    )
                                    // The parent is notified before the reload, so it is told of
                                    // the change even if the re-fetch then fails.
                                    message.value = "Approved."
                                    onUpdated()
                                    data.value = JSONObject(apiRequest(ApiConfig.baseUrl(context), "/staff-review/$module/$userId").content)
                                } catch (error: Exception) {
                                    message.value = error.message ?: "Failed."
                                } finally { busy.value = false }
                            }.start()
                        },
                        enabled = !busy.value && reason.value.trim().length >= 3
                    ) { Text("Approve") }
                    OutlinedButton(
                        onClick = {
                            busy.value = true
                            message.value = ""
                            Thread {
                                try {
                                    apiRequest(
                                        ApiConfig.baseUrl(context), "$base/reject",
                                        method = "POST",
                                        bodyJson = JSONObject().put("review_notes", reason.value)
                                    )
                                    message.value = "Rejected."
                                    onUpdated()
                                    data.value = JSONObject(apiRequest(ApiConfig.baseUrl(context), "/staff-review/$module/$userId").content)
                                } catch (error: Exception) {
                                    message.value = error.message ?: "Failed."
                                } finally { busy.value = false }
                            }.start()
                        },
                        enabled = !busy.value && reason.value.trim().length >= 3
                    ) { Text("Reject") }
                    // Request posts the text under reason rather than review_notes and does not
                    // reload the detail.
                    OutlinedButton(
                        onClick = {
                            busy.value = true
                            message.value = ""
                            Thread {
                                try {
                                    apiRequest(
                                        ApiConfig.baseUrl(context), "$base/request",
                                        method = "POST",
                                        bodyJson = JSONObject().put("reason", reason.value)
                                    )
                                    message.value = "Document request created."
                                    onUpdated()
                                } catch (error: Exception) {
                                    message.value = error.message ?: "Failed."
                                } finally { busy.value = false }
                            }.start()
                        },
                        enabled = !busy.value && reason.value.trim().length >= 3
                    ) { Text("Request") }
                    HorizontalDivider()
                }

                OutlinedTextField(
                    value = newDocName.value,
                    onValueChange = { newDocName.value = it },
                    label = { Text("New document needed") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value
                )
                // Needs a document name of at least two trimmed characters as well as a
                // three-character reason; on success the name is cleared and the detail reloaded,
                // so the new request appears in the list below.
                OutlinedButton(
                    onClick = {
                        busy.value = true
                        message.value = ""
                        Thread {
                            try {
                                apiRequest(
                                    ApiConfig.baseUrl(context), "/staff-review/$module/$userId/document-request",
                                    method = "POST",
                                    bodyJson = JSONObject().put("document_type", newDocName.value).put("reason", reason.value)
                                )
                                message.value = "Document requested."
                                newDocName.value = ""
                                onUpdated()
                                data.value = JSONObject(apiRequest(ApiConfig.baseUrl(context), "/staff-review/$module/$userId").content)
                            } catch (error: Exception) {
                                message.value = error.message ?: "Failed."
                            } finally { busy.value = false }
                        }.start()
                    },
                    enabled = !busy.value && newDocName.value.trim().length >= 2 && reason.value.trim().length >= 3
                ) {
                    Icon(Icons.Filled.Refresh, contentDescription = null)
                    Text(" Request document")
                }

                // Each request shows as "type: reason • status"; missing keys print as empty text.
                val staffRequests = data.value.optJSONArray("documentRequests") ?: JSONArray()
                for (i in 0 until staffRequests.length()) {
                    val request = staffRequests.optJSONObject(i) ?: continue
                    Text("${request.optString("document_type")}: ${request.optString("reason")} • ${request.optString("status")}")
                }
                HorizontalDivider()
                // Only opens the confirmation prompt; the request itself is sent from that
                // prompt's confirm button.
                Button(
                    onClick = { confirmAction.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && !loading.value && reason.value.trim().length >= 3
                ) { Text("Approve staff member") }
                OutlinedButton(
                    onClick = { confirmAction.value = false },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && !loading.value && reason.value.trim().length >= 3
                ) { Text("Reject") }
            }
        }
    }
}

// Shows a staff document (the "/view" bytes as an image) or its AI result ("/ai-review") in the preview dialog.
@Composable
fun DocumentPreview(context: Context, path: String) {
    // A Bitmap, the AI result's JSON object, or the text to show instead.
    val content = remember(path) { mutableStateOf<Any?>(null) }
    // The base URL and the token are read in the effect before the worker thread starts, and the
    // effect reruns whenever the path changes.
    LaunchedEffect(path) {
        val url = ApiConfig.baseUrl(context) + path
        val token = staffReviewAccessToken(context)
        Thread {
            val value = try {
                // A missing token makes error() throw, and the catch turns that into the Login
                // required text.
                val (code, bytes) = managementHttp(url, "GET", token ?: error("Login required"))
                // Any body that parses as JSON is kept, whether it is an error payload or an AI
                // result; image bytes fail to parse and give null.
                val json = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
                // On a 2xx reply a JSON body comes first, then a decodable bitmap, then a fallback
                // text telling the user to download instead.
                when {
                    // On a non-2xx reply the server's error text is used if non-blank; e.g. a 404
                    // with a blank error field shows Preview failed (HTTP 404).
                    code !in 200..299 -> json?.optString("error")?.ifBlank { null } ?: "Preview failed (HTTP $code)"
                    else -> json ?: BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: "This document type cannot be previewed on-device. Use Download."
                }
            } catch (error: Exception) {
                error.message ?: "Preview failed"
            }
            // The result is posted to the main looper, so state is written there rather than on
            // the worker thread.
            Handler(Looper.getMainLooper()).post { content.value = value }
        }.start()
    }
    // The type of the content picks the view: null shows a spinner while loading, a Bitmap an
    // image, a JSONObject the AI badge and anything else plain text.
    when (val value = content.value) {
        null -> CircularProgressIndicator()
        is Bitmap -> Image(value.asImageBitmap(), "Document preview", Modifier.fillMaxWidth())
        is JSONObject -> {
            val reasons = value.optJSONArray("aiReasons") ?: JSONArray()
            // Reasons are joined one per line, as in the document list, so the badge looks the
            // same in both places.
            DocumentAiBadge(value.optString("aiLabel"), (0 until reasons.length()).joinToString("\n") { reasons.optString(it) }, value.optString("aiExpiryDate"))
        }
        else -> Text(value.toString())
    }
}
