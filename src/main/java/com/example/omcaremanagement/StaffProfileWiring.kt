/*
 * Lets staff record daily expenses, each backed by a photo receipt, and browse the entries already
 * submitted for the server's current day. ManagementStaffExpensesDialog keeps the form state and
 * gets a photo from the gallery or camera. On submit it packs the entry into Base64 JSON metadata
 * and passes it with the photo to managementStaffUploadUri. That function reads and checks the
 * file on a worker thread before handing the bytes to managementStaffAuthenticatedRawUpload. After
 * a successful submit the dialog reloads the list through loadExpenses, which pages through
 * /profile/me/expenses with a server cursor.
 */
package com.example.omcaremanagement

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.util.Locale
import java.util.UUID

/**
 * Reports every failure it detects itself as status 0 with a body of {"ok": false, "error":
 * message}, posted to the main looper. Once the file passes its checks, the callback is handed to
 * managementStaffAuthenticatedRawUpload unchanged.
 */
fun managementStaffUploadUri(
    context: Context,
    uri: Uri,
    path: String,
    allowPdf: Boolean,
    metadata: String = "",
    callback: (Int, JSONObject) -> Unit
) {
    Thread {
        try {
            // getType can return null; orEmpty turns that into "", which is not in the allowed
            // set, so the require below rejects it. Lowercasing lets a type such as "IMAGE/PNG"
            // still match.
            val type = context.contentResolver.getType(uri).orEmpty().lowercase(Locale.ROOT)
            // PDF is accepted only when allowPdf is true; the expense dialog passes false, so
            // receipts must be JPEG, PNG or WEBP.
            val allowed = setOf("image/jpeg", "image/png", "image/webp") + if (allowPdf) setOf("application/pdf") else emptySet()
            require(type in allowed) { if (allowPdf) "Choose a JPEG, PNG, WEBP or PDF file." else "Choose a JPEG, PNG or WEBP image." }
            val data = ByteArrayOutputStream()
            // If openInputStream returns null, the elvis branch throws; use closes the stream even
            // when a size check throws mid-read.
            context.contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked before each write, so the buffer never passes
                    // 10,485,760 bytes. Example: with 10,480,000 bytes already buffered, a full
                    // 8,192-byte read would reach 10,488,192, so the require throws.
                    require(data.size() + read <= 10 * 1024 * 1024) { "File must be 10 MB or smaller." }
                    data.write(buffer, 0, read)
                }
            } ?: error("Unable to open selected file.")
            // A stream that ends at once yields zero bytes and is rejected here rather than
            // uploaded.
            require(data.size() > 0) { "Selected file is empty." }
            managementStaffAuthenticatedRawUpload(context, data.toByteArray(), type, path, metadata, callback)
        } catch (exception: Exception) {
            // The messages from require and error become the user-facing error text. Posting to
            // the main looper lets the callback write Compose state.
            Handler(Looper.getMainLooper()).post { callback(0, JSONObject().put("ok", false).put("error", exception.message ?: "Unable to read file.")) }
        }
    }.start()
}

@Composable
fun ManagementStaffExpensesDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    var date by rememberSaveable { mutableStateOf("") }
    var details by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    var selectedReceipt by rememberSaveable { mutableStateOf<Uri?>(null) }
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Holds the camera temp file so it can be deleted when a gallery pick replaces it, when
    // capture is cancelled, or after a successful submit.
    var cameraFile by rememberSaveable { mutableStateOf<File?>(null) }
    // A new request id is issued whenever the entry changes; a retry of the same entry reuses it.
    var idempotencyKey by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var submitting by remember { mutableStateOf(false) }
    var retryAvailable by rememberSaveable { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Replaced with a new JSONArray instead of mutated, so assigning it changes the state value
    // and triggers recomposition.
    var expenses by remember { mutableStateOf(JSONArray()) }
    var nextCursor by remember { mutableStateOf<String?>(null) }
    var loadingMore by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    var count by remember { mutableStateOf(0) }
    var total by remember { mutableStateOf("0.00") }
    var showHistory by remember { mutableStateOf(false) }
    if (showHistory) ManagementExpenseHistoryDialog(onDismiss = { showHistory = false })
    var viewingReceiptId by remember { mutableStateOf<String?>(null) }
    viewingReceiptId?.let { StaffEvidencePreview("/profile/me/expenses/${it}/receipt", onDismiss = { viewingReceiptId = null }) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A gallery pick discards any pending camera file, so only one receipt source is kept.
            cameraFile?.delete(); cameraFile = null
            selectedReceipt = uri; retryAvailable = false; idempotencyKey = UUID.randomUUID().toString()
        }
    }
    // When capture is cancelled or fails, the temp file and its URI are dropped so no stale photo
    // can be submitted.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved && cameraUri != null) {
            selectedReceipt = cameraUri; retryAvailable = false; idempotencyKey = UUID.randomUUID().toString()
            message = "Evidence photo captured."
        } else { cameraFile?.delete(); cameraFile = null; cameraUri = null; message = "Photo capture cancelled." }
    }
    fun loadExpenses(append: Boolean = false) {
        // Doubles as an in-flight flag for both refresh and paging, so two loads never overlap and
        // appended pages cannot interleave.
        if (loadingMore) return
        loadingMore = true
        val cursor = if (append) nextCursor else null
        // The first page sends no query, and the server picks the day. Later pages send the date
        // learned from serverDate plus the cursor, e.g. /profile/me/expenses?date=D&cursor=C.
        val suffix = cursor?.let { "?date=$date&cursor=${it}" } ?: ""
        managementAuthenticatedJson(context, "GET", "/profile/me/expenses$suffix", null) { status, body ->
            loadingMore = false
            if (status in 200..299 && body.optBoolean("ok")) {
                val fetched = body.optJSONArray("expenses") ?: JSONArray()
                // Appending builds a fresh array: existing items first, then the fetched page.
                if (append) expenses = JSONArray().apply {
                    repeat(expenses.length()) { put(expenses.get(it)) }
                    repeat(fetched.length()) { put(fetched.get(it)) }
                }
                else { expenses = fetched; date = body.optString("serverDate") }
                // A JSON null, a missing key or a blank string all become null, and a null cursor
                // hides LOAD MORE.
                nextCursor = body.takeUnless { it.isNull("nextCursor") }?.optString("nextCursor")?.takeIf { it.isNotBlank() }
                // List length is used only when summary is absent; a summary without count gives
                // 0.
                count = body.optJSONObject("summary")?.optInt("count") ?: expenses.length()
                total = body.optJSONObject("summary")?.optString("total") ?: "0.00"
                loaded = true
            } else {
                // On failure the previous list and the loaded flag stay as they were.
                message = body.optString("error", "Unable to load daily expenses.")
            }
        }
    }
    // Keyed on Unit, so the first page loads once when the dialog enters composition.
    LaunchedEffect(Unit) {
        loadExpenses()
    }
    // Dismissal is refused while an upload or load is running, so a callback never lands after the
    // dialog is gone.
    AlertDialog(onDismissRequest = { if (!submitting && !loadingMore) onDismiss() }, title = { Text("DAILY EXPENSE SUBMISSION") }, text = {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Date: ${date.ifBlank { "Loading current day..." }}")
            Text("Add as many entries as needed. Each entry needs its bill, receipt or meter photo before submission.")
            // Any edit clears the retry state and issues a new request id, so a changed entry is
            // never sent under an earlier id.
            OutlinedTextField(details, { details = it.take(1_000); retryAvailable = false; idempotencyKey = UUID.randomUUID().toString() }, label = { Text("Details") }, modifier = Modifier.fillMaxWidth(), enabled = !submitting)
            OutlinedTextField(amount, { amount = it.take(12); retryAvailable = false; idempotencyKey = UUID.randomUUID().toString() }, label = { Text("Amount (INR)") }, modifier = Modifier.fillMaxWidth(), enabled = !submitting, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedButton(onClick = {
                try {
                    // The temp JPEG lives under cacheDir/expense-camera and is exposed to the
                    // camera app through the package name plus ".staff.evidence" authority.
                    val dir = File(context.cacheDir, "expense-camera").apply { mkdirs() }
                    val file = File.createTempFile("evidence-", ".jpg", dir)
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.staff.evidence", file)
                    // The selected receipt is cleared until the camera reports a saved photo.
                    cameraFile?.delete(); cameraFile = file; cameraUri = uri; selectedReceipt = null
                    camera.launch(uri)
                } catch (exception: Exception) { message = "Unable to open camera. You can upload the bill photo." }
            }, modifier = Modifier.fillMaxWidth(), enabled = !submitting) { Text("TAKE EVIDENCE PHOTO") }
            OutlinedButton(onClick = { picker.launch("image/*") }, modifier = Modifier.fillMaxWidth(), enabled = !submitting) { Text(if (selectedReceipt == null) "UPLOAD EVIDENCE PHOTO" else "REPLACE EVIDENCE PHOTO") }
            Text(if (selectedReceipt == null) "Photo required before Submit." else "Photo selected. JPEG / PNG / WEBP, up to 10 MB.")
            if (message.isNotBlank()) Text(message)
            // Requiring loaded ensures date is set from the server before the metadata is built.
            val canSubmit = !submitting && !loadingMore && loaded && selectedReceipt != null && details.trim().length >= 2 && amount.isNotBlank()
            Button({
                val receipt = selectedReceipt; val normalized = amount.trim()
                // Examples: "0.5" and "1000000" pass; "01", "12.345" and "1,000" fail the pattern;
                // "0" passes the pattern but fails signum; "1000000.01" passes the pattern but
                // exceeds the 1,000,000 cap.
                if (!normalized.matches(Regex("^(?:0|[1-9]\\d{0,6})(?:\\.\\d{1,2})?$")) || normalized.toBigDecimalOrNull()?.let { it.signum() > 0 && it <= BigDecimal("1000000") } != true) { message = "Enter a valid amount with up to two decimals."; return@Button }
                if (receipt == null) return@Button
                // Expense metadata travels Base64-encoded next to the raw photo upload.
                val header = JSONObject().put("requestId", idempotencyKey).put("date", date).put("category", "EXPENSE").put("details", details.trim()).put("amount", normalized).toString().toByteArray(Charsets.UTF_8).let { Base64.encodeToString(it, Base64.NO_WRAP) }
                // retryAvailable is set before sending, so a failure leaves the button as RETRY
                // SUBMISSION with the same key and photo.
                submitting = true; retryAvailable = true; message = "Submitting expense..."
                managementStaffUploadUri(context, receipt, "/profile/me/expenses", false, header) { status, body ->
                    submitting = false
                    if (status in 200..299 && body.optBoolean("ok")) {
                        // Success resets the whole entry, deletes the camera file and issues a
                        // fresh key, so the next entry counts as a new request.
                        message = "Expense submitted. Add the next entry below."; details = ""; amount = ""; selectedReceipt = null; cameraFile?.delete(); cameraFile = null; cameraUri = null; idempotencyKey = UUID.randomUUID().toString(); retryAvailable = false
                        loadExpenses()
                    } else message = body.optString("error", "Unable to submit. Retry with the same details and photo.")
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = canSubmit) { Text(if (submitting) "SUBMITTING..." else if (retryAvailable) "RETRY SUBMISSION" else "SUBMIT EXPENSE") }
            HorizontalDivider()
            TextButton(onClick = { showHistory = true }) { Text("VIEW HISTORY") }
            // Count and total come from the server summary, not from summing the loaded rows.
            Text("TODAY'S SUBMITTED EXPENSES: $count • TOTAL INR $total")
            TextButton(onClick = { loadExpenses() }, enabled = !submitting && !loadingMore) { Text("REFRESH") }
            if (loadingMore) Text("Loading expenses...")
            if (loaded && expenses.length() == 0) Text("No expenses submitted for this day.")
            // Manager status depends only on whether manager_approved_at is null; the date shows
            // just its first ten characters.
            repeat(expenses.length()) { index -> expenses.optJSONObject(index)?.let { item -> Text("INR ${item.optString("amount")} • ${item.optString("date").take(10)}"); Text(item.optString("details")); Text("Manager: ${if (item.isNull("manager_approved_at")) "Pending" else "Approved"} · Founder: ${item.optString("final_state", "PENDING")}"); TextButton(onClick = { viewingReceiptId = item.optString("id") }) { Text("VIEW RECEIPT") }; HorizontalDivider() } }
            if (nextCursor != null) {
                // Appends the next page using the stored cursor and the date from the first load.
                OutlinedButton(onClick = { loadExpenses(append = true) }, modifier = Modifier.fillMaxWidth(), enabled = !submitting && !loadingMore) { Text("LOAD MORE") }
            }
        }
    }, confirmButton = { TextButton(onClick = onDismiss, enabled = !submitting && !loadingMore) { Text("CLOSE") } })
}
