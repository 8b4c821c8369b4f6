package com.example.omcaremanagement

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

fun staffProfileReviewDialogLambda142Lambda141Lambda112Lambda111(
    field: String,
    changesDelegate: MutableState<Map<String, String>>,
    newValue: String
) {
    // Map addition builds a new map, so writing it back gives the state a new value and triggers
    // recomposition; an existing key is replaced with the latest edit.
    staffProfileReviewDialogLambda82(
        changesDelegate,
        staffProfileReviewDialogLambda81(changesDelegate) + (field to newValue)
    )
}

@Composable
fun staffProfileReviewDialogLambda142Lambda141Lambda113(field: String) {
    // Underscores become spaces only for display; the raw field name stays the key in the changes
    // map.
    Text(field.replace('_', ' '))
}

fun staffProfileReviewDialogLambda142Lambda141Lambda115Lambda114(
    reasonDelegate: MutableState<String>,
    newValue: String
) {
    // Input past 1000 characters is dropped rather than rejected, so pasting long text keeps the
    // first 1000.
    staffProfileReviewDialogLambda76(reasonDelegate, newValue.take(1000))
}

fun staffProfileReviewDialogLambda142Lambda141Lambda117Lambda116(editingDelegate: MutableState<Boolean>) {
    staffProfileReviewDialogLambda85(editingDelegate, true)
}

fun staffProfileReviewDialogLambda142Lambda141Lambda119Lambda118(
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
    // module and userId are joined in as given, without encoding; a slash inside either would
    // change the path.
    val endpoint = "/staff-review/" + module + "/" + userId + "/profile"
    val body = JSONObject()
        .put("changes", JSONObject(staffProfileReviewDialogLambda81(changesDelegate)))
    // Same send path as the review actions, but with an explicit PATCH method and a body.
    staffProfileReviewDialogSend(
        context, reasonDelegate, messageDelegate, busyDelegate,
        editingDelegate, changesDelegate, module, userId, loadingDelegate, onUpdated,
        dataDelegate, endpoint, "PATCH", body
    )
}

fun staffProfileReviewDialogLambda142Lambda141Lambda122Lambda121Lambda120(rows: JSONArray, index: Int): CharSequence {
    // optString returns an empty string for an index out of range instead of throwing.
    val row = rows.optString(index)
    return row
}

fun staffProfileReviewDialogLambda142Lambda141Lambda124Lambda123(base: String, previewDelegate: MutableState<String>) {
    staffProfileReviewDialogLambda88(previewDelegate, base + "/view")
}

fun staffProfileReviewDialogLambda142Lambda141Lambda126Lambda125(base: String, previewDelegate: MutableState<String>) {
    // The same view endpoint, asking for the original file through the query flag.
    staffProfileReviewDialogLambda88(previewDelegate, base + "/view?original=1")
}

fun staffProfileReviewDialogLambda142Lambda141Lambda128Lambda127(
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
    // No method or body is given here, so the send defaults apply.
    staffProfileReviewDialogSend(
        context, reasonDelegate, messageDelegate, busyDelegate,
        editingDelegate, changesDelegate, module, userId, loadingDelegate, onUpdated,
        dataDelegate, base + "/approve"
    )
}

fun staffProfileReviewDialogLambda142Lambda141Lambda130Lambda129(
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

fun staffProfileReviewDialogLambda142Lambda141Lambda132Lambda131(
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

fun staffProfileReviewDialogLambda142Lambda141Lambda134Lambda133(
    documentNameDelegate: MutableState<String>,
    newValue: String
) {
    // Names are cut to 100 characters as typed.
    staffProfileReviewDialogLambda79(documentNameDelegate, newValue.take(100))
}

fun staffProfileReviewDialogLambda142Lambda141Lambda136Lambda135(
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
    val endpoint = "/staff-review/" + module + "/" + userId + "/document-request"
    // Surrounding whitespace is trimmed only when sending, so the field still shows what was
    // typed.
    val body = JSONObject()
        .put("documentType", staffProfileReviewDialogLambda78(documentNameDelegate).trim())
    // The HTTP method keeps its default; only the body is given.
    staffProfileReviewDialogSend(
        context, reasonDelegate, messageDelegate, busyDelegate,
        editingDelegate, changesDelegate, module, userId, loadingDelegate, onUpdated,
        dataDelegate, endpoint, body = body
    )
}

fun staffProfileReviewDialogLambda142Lambda141Lambda138Lambda137(actionDelegate: MutableState<String>) {
    staffProfileReviewDialogLambda91(actionDelegate, "approve")
}

fun staffProfileReviewDialogLambda142Lambda141Lambda140Lambda139(actionDelegate: MutableState<String>) {
    staffProfileReviewDialogLambda91(actionDelegate, "reject")
}

@Composable
fun staffProfileReviewDialogLambda109(onDismiss: () -> Unit, busyDelegate: MutableState<Boolean>) {
    // Close is disabled while a request is in progress, so the dialog cannot be dismissed partway
    // through one.
    TextButton(
        onClick = onDismiss,
        enabled = !staffProfileReviewDialogLambda69(busyDelegate)
    ) { Text("Close") }
}

// State reads and writes of the staff profile review dialog's parts above.

internal fun staffProfileReviewDialogLambda69(busyDelegate: MutableState<Boolean>): Boolean = busyDelegate.value

internal fun staffProfileReviewDialogLambda76(reasonDelegate: MutableState<String>, value: String) { reasonDelegate.value = value }

internal fun staffProfileReviewDialogLambda78(documentNameDelegate: MutableState<String>): String = documentNameDelegate.value

internal fun staffProfileReviewDialogLambda79(documentNameDelegate: MutableState<String>, value: String) { documentNameDelegate.value = value }

internal fun staffProfileReviewDialogLambda81(changesDelegate: MutableState<Map<String, String>>): Map<String, String> = changesDelegate.value

internal fun staffProfileReviewDialogLambda82(changesDelegate: MutableState<Map<String, String>>, value: Map<String, String>) { changesDelegate.value = value }

internal fun staffProfileReviewDialogLambda85(editingDelegate: MutableState<Boolean>, value: Boolean) { editingDelegate.value = value }

internal fun staffProfileReviewDialogLambda88(previewDelegate: MutableState<String>, value: String) { previewDelegate.value = value }

internal fun staffProfileReviewDialogLambda91(actionDelegate: MutableState<String>, value: String) { actionDelegate.value = value }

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
    val reason = reasonDelegate.value.trim()
    if (reason.length !in 3..1000) {
        messageDelegate.value = "Enter a reason (3–1000 characters) first."
        return
    }
    busyDelegate.value = true
    managementManagementAuthenticatedJson(context, method, path, body.put("reason", reason)) { status, response ->
        busyDelegate.value = false
        val succeeded = status in 200..299 && response.optBoolean("ok")
        messageDelegate.value = response.optString(if (status in 200..299) "message" else "error", if (succeeded) "Review request completed" else "Review request failed")
        if (succeeded) {
            staffProfileReviewDialogLambda85(editingDelegate, false)
            staffProfileReviewDialogLambda82(changesDelegate, emptyMap())
            staffProfileReviewDialogLambda76(reasonDelegate, "")
            loadingDelegate.value = true
            managementManagementAuthenticatedJson(context, "GET", "/staff-review/$module/$userId", null) { code, detail ->
                loadingDelegate.value = false
                if (code in 200..299) {
                    dataDelegate.value = detail.toString()
                    onUpdated()
                } else messageDelegate.value = detail.optString("error", "Failed to load staff member.")
            }
        }
    }
}
