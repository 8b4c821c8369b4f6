/*
 * Handles the staff profile review dialog's actions by writing into MutableState holders the
 * caller passes in. Small setters record field edits, the reason, the chosen action, the requested
 * document name and the preview URL. Profile saves, approve, reject, re-upload and
 * missing-document requests each build a path and body and pass them to
 * staffProfileReviewDialogSend. That sender checks the reason, sets the busy flag and calls
 * managementAuthenticatedJson. On success it clears the edit state and reloads the staff detail,
 * so the reason must be filled in before any of these requests is sent.
 */
package com.example.omcaremanagement

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adding a pair to a map returns a new map, and assigning it replaces the state value. The same
 * field edited twice keeps only the last value, so "phone" set to "1" then "2" ends as "2".
 */
fun editProfileChange(
    field: String,
    changesDelegate: MutableState<Map<String, String>>,
    newValue: String
) {
    setReviewChanges(
        changesDelegate,
        reviewChanges(changesDelegate) + (field to newValue)
    )
}

@Composable
fun ProfileChangeLabel(field: String) {
    // Only underscores change; "date_of_birth" shows as "date of birth" and its letter case is
    // kept.
    Text(field.replace('_', ' '))
}

fun editReviewReason(
    reasonDelegate: MutableState<String>,
    newValue: String
) {
    // Input is cut to 1000 characters, the same upper bound the sender checks after trimming. The
    // minimum of 3 is only checked when a request is sent.
    setReviewReason(reasonDelegate, newValue.take(1000))
}

fun openProfileEditor(editingDelegate: MutableState<Boolean>) {
    setReviewEditing(editingDelegate, true)
}

fun saveProfileChanges(
    module: String,
    userId: String,
    changesDelegate: MutableState<Map<String, String>>,
    context: Context,
    reasonDelegate: MutableState<String>,
    messageDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    editingDelegate: MutableState<Boolean>,
    loadingDelegate: MutableState<Boolean>,
    onUpdated: () -> Unit,
    dataDelegate: MutableState<String>
) {
    // The edits map goes under "changes", and the sender adds "reason" to the same body. This is
    // the only action here that uses PATCH instead of the sender's default POST.
    val endpoint = "/staff-review/" + module + "/" + userId + "/profile"
    val body = JSONObject()
        .put("changes", JSONObject(reviewChanges(changesDelegate)))
    staffProfileReviewDialogSend(
        context, reasonDelegate, messageDelegate, busyDelegate,
        editingDelegate, changesDelegate, module, userId, loadingDelegate, onUpdated,
        dataDelegate, endpoint, "PATCH", body
    )
}

/**
 * optString gives the element at index as text and returns an empty string instead of throwing
 * when the index has no element.
 */
fun rowText(rows: JSONArray, index: Int): CharSequence {
    return rows.optString(index)
}

/**
 * Only stores base + "/view" in previewDelegate; no request is made here.
 */
fun previewReviewDocument(base: String, previewDelegate: MutableState<String>) {
    setReviewPreview(previewDelegate, base + "/view")
}

/**
 * Same as the plain preview, but the query asks for original=1.
 */
fun previewOriginalReviewDocument(base: String, previewDelegate: MutableState<String>) {
    setReviewPreview(previewDelegate, base + "/view?original=1")
}

/**
 * Approve, reject and re-upload differ only in the path suffix. Each uses the default POST with a
 * body that holds nothing but the reason.
 */
fun approveReviewDocument(
    base: String,
    context: Context,
    reasonDelegate: MutableState<String>,
    messageDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    editingDelegate: MutableState<Boolean>,
    changesDelegate: MutableState<Map<String, String>>,
    module: String,
    userId: String,
    loadingDelegate: MutableState<Boolean>,
    onUpdated: () -> Unit,
    dataDelegate: MutableState<String>
) {
    staffProfileReviewDialogSend(
        context, reasonDelegate, messageDelegate, busyDelegate,
        editingDelegate, changesDelegate, module, userId, loadingDelegate, onUpdated,
        dataDelegate, base + "/approve"
    )
}

fun rejectReviewDocument(
    base: String,
    context: Context,
    reasonDelegate: MutableState<String>,
    messageDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    editingDelegate: MutableState<Boolean>,
    changesDelegate: MutableState<Map<String, String>>,
    module: String,
    userId: String,
    loadingDelegate: MutableState<Boolean>,
    onUpdated: () -> Unit,
    dataDelegate: MutableState<String>
) {
    staffProfileReviewDialogSend(
        context, reasonDelegate, messageDelegate, busyDelegate,
        editingDelegate, changesDelegate, module, userId, loadingDelegate, onUpdated,
        dataDelegate, base + "/reject"
    )
}

fun requestDocumentReupload(
    base: String,
    context: Context,
    reasonDelegate: MutableState<String>,
    messageDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    editingDelegate: MutableState<Boolean>,
    changesDelegate: MutableState<Map<String, String>>,
    module: String,
    userId: String,
    loadingDelegate: MutableState<Boolean>,
    onUpdated: () -> Unit,
    dataDelegate: MutableState<String>
) {
    staffProfileReviewDialogSend(
        context, reasonDelegate, messageDelegate, busyDelegate,
        editingDelegate, changesDelegate, module, userId, loadingDelegate, onUpdated,
        dataDelegate, base + "/request-reupload"
    )
}

fun editRequestedDocumentName(
    documentNameDelegate: MutableState<String>,
    newValue: String
) {
    // The name is cut to 100 characters while typing and trimmed only when requestMissingDocument
    // builds its body.
    setReviewDocumentName(documentNameDelegate, newValue.take(100))
}

fun requestMissingDocument(
    module: String,
    userId: String,
    documentNameDelegate: MutableState<String>,
    context: Context,
    reasonDelegate: MutableState<String>,
    messageDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    editingDelegate: MutableState<Boolean>,
    changesDelegate: MutableState<Map<String, String>>,
    loadingDelegate: MutableState<Boolean>,
    onUpdated: () -> Unit,
    dataDelegate: MutableState<String>
) {
    // Only the reason is validated before sending, so a name that is blank after trimming is still
    // sent as documentType.
    val endpoint = "/staff-review/" + module + "/" + userId + "/document-request"
    val body = JSONObject()
        .put("documentType", reviewDocumentName(documentNameDelegate).trim())
    // The HTTP method keeps its default; only the body is given.
    staffProfileReviewDialogSend(
        context, reasonDelegate, messageDelegate, busyDelegate,
        editingDelegate, changesDelegate, module, userId, loadingDelegate, onUpdated,
        dataDelegate, endpoint, body = body
    )
}

/**
 * Only records the choice; nothing is sent until one of the send functions runs.
 */
fun chooseApproveAction(actionDelegate: MutableState<String>) {
    setReviewAction(actionDelegate, "approve")
}

fun chooseRejectAction(actionDelegate: MutableState<String>) {
    setReviewAction(actionDelegate, "reject")
}

@Composable
fun ReviewDialogCloseButton(onDismiss: () -> Unit, busyDelegate: MutableState<Boolean>) {
    // Disabled while a request is running, so the dialog can't be closed until the response
    // callback clears the busy flag.
    TextButton(
        onClick = onDismiss,
        enabled = !isReviewBusy(busyDelegate)
    ) { Text("Close") }
}

// State reads and writes of the staff profile review dialog's parts above.

internal fun isReviewBusy(busyDelegate: MutableState<Boolean>): Boolean = busyDelegate.value

internal fun setReviewReason(reasonDelegate: MutableState<String>, value: String) { reasonDelegate.value = value }

internal fun reviewDocumentName(documentNameDelegate: MutableState<String>): String = documentNameDelegate.value

internal fun setReviewDocumentName(documentNameDelegate: MutableState<String>, value: String) { documentNameDelegate.value = value }

internal fun reviewChanges(changesDelegate: MutableState<Map<String, String>>): Map<String, String> = changesDelegate.value

internal fun setReviewChanges(changesDelegate: MutableState<Map<String, String>>, value: Map<String, String>) { changesDelegate.value = value }

internal fun setReviewEditing(editingDelegate: MutableState<Boolean>, value: Boolean) { editingDelegate.value = value }

internal fun setReviewPreview(previewDelegate: MutableState<String>, value: String) { previewDelegate.value = value }

internal fun setReviewAction(actionDelegate: MutableState<String>, value: String) { actionDelegate.value = value }

/**
 * Sends one review request with the trimmed reason (3 to 1000 characters, otherwise nothing is sent and
 * only the message changes). A success clears the editor, edits and reason, then reloads the staff
 * detail into dataDelegate and notifies the caller.
 */
internal fun staffProfileReviewDialogSend(
    context: Context,
    reasonDelegate: MutableState<String>,
    messageDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    editingDelegate: MutableState<Boolean>,
    changesDelegate: MutableState<Map<String, String>>,
    module: String,
    userId: String,
    loadingDelegate: MutableState<Boolean>,
    onUpdated: () -> Unit,
    dataDelegate: MutableState<String>,
    path: String,
    method: String = "POST",
    body: JSONObject = JSONObject()
) {
    // The length check runs on the trimmed text, so "  ok  " counts as 2 characters and is
    // refused. The trimmed text is also what gets sent.
    val reason = reasonDelegate.value.trim()
    if (reason.length !in 3..1000) {
        messageDelegate.value = "Enter a reason (3–1000 characters) first."
        return
    }
    busyDelegate.value = true
    // put adds "reason" to the caller's body object and returns that same object.
    managementAuthenticatedJson(context, method, path, body.put("reason", reason)) { status, response ->
        busyDelegate.value = false
        // Success needs both a 2xx status and "ok": true. A 200 without ok counts as a failure.
        val succeeded = status in 200..299 && response.optBoolean("ok")
        // The key depends only on status, the fallback only on success. A 500 reads "error" or
        // shows "Review request failed". A 200 with ok true and no "message" shows "Review request
        // completed". A 200 without ok still reads "message", falling back to "Review request
        // failed".
        messageDelegate.value = response.optString(if (status in 200..299) "message" else "error", if (succeeded) "Review request completed" else "Review request failed")
        if (succeeded) {
            // Editing, edits and reason are cleared only after success, so a failed request keeps
            // the user's input for a retry.
            setReviewEditing(editingDelegate, false)
            setReviewChanges(changesDelegate, emptyMap())
            setReviewReason(reasonDelegate, "")
            loadingDelegate.value = true
            // This GET nests inside the first callback, so the reload starts only after the review
            // request has succeeded.
            managementAuthenticatedJson(context, "GET", "/staff-review/$module/$userId", null) { code, detail ->
                loadingDelegate.value = false
                // Only a 2xx reload stores the whole response as a JSON string and calls
                // onUpdated. Otherwise the old data stays and the load error replaces the success
                // message.
                if (code in 200..299) {
                    dataDelegate.value = detail.toString()
                    onUpdated()
                } else messageDelegate.value = detail.optString("error", "Failed to load staff member.")
            }
        }
    }
}
