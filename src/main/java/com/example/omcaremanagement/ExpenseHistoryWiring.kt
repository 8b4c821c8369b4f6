/*
 * Shows the caller's own expense history (the /profile/me endpoints) in two stacked dialogs: a
 * summary list grouped by day, week or month, and a per-period list of single expenses whose
 * receipts can be previewed. Each dialog keeps its JSON rows, paging token, loading flag and
 * message in remembered Compose state. A local load function calls managementAuthenticatedJson and
 * either replaces or appends rows, and a LaunchedEffect runs the first load whenever its keys
 * change. A nested dialog opens when a remembered selection is set and closes when its dismiss
 * callback clears it again.
 */
package com.example.omcaremanagement

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Summary dialog; the selected period key ("day", "week" or "month") is sent as-is as the period
 * query value.
 */
@Composable
fun ManagementExpenseHistoryDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val period = remember { mutableStateOf("day") }
    val rows = remember { mutableStateOf(JSONArray()) }
    val nextBefore = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val selectedStart = remember { mutableStateOf<String?>(null) }
    // A call made while a request is in flight returns at once, so repeated taps are dropped. With
    // append set, the saved nextBefore is sent as "before" to fetch older rows; otherwise the
    // first page is requested.
    fun load(append: Boolean = false) {
        if (loading.value) return
        loading.value = true; val suffix = if (append && nextBefore.value != null) "&before=${nextBefore.value}" else ""
        managementAuthenticatedJson(context, "GET", "/profile/me/expense-history?period=${period.value}$suffix", null) { code, body ->
            loading.value = false
            if (code in 200..299 && body.optBoolean("ok")) {
                val incoming = body.optJSONArray("rows") ?: JSONArray()
                // Appending copies old then incoming rows into a new JSONArray, because assigning
                // a new array reference is what makes the state notify its readers; filling the
                // existing array in place would leave the state's value unchanged.
                if (append) rows.value = JSONArray().also { next -> repeat(rows.value.length()) { next.put(rows.value.get(it)) }; repeat(incoming.length()) { next.put(incoming.get(it)) } } else rows.value = incoming
                // A JSON null read through optString comes back as the text "null", so both that
                // and blank map to null, which hides LOAD OLDER.
                nextBefore.value = body.optString("nextBefore").takeIf { it.isNotBlank() && it != "null" }; error.value = ""
            } else error.value = body.optString("error", "Unable to load history")
        }
    }
    // Keyed on the period, so switching periods triggers a fresh first-page load.
    LaunchedEffect(period.value) { load(false) }
    selectedStart.value?.let { ExpensePeriodEntriesDialog(period.value, it) { selectedStart.value = null } }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onDismiss) { Text("CLOSE") } }, title = { Text("EXPENSE HISTORY") },
        text = { Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping the active period reloads directly, since its effect key would not change.
            // Tapping another period clears rows and cursor, and the effect then does the load.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) { listOf("day" to "DAILY", "week" to "WEEKLY", "month" to "MONTHLY").forEach { (value, label) -> TextButton({ if (period.value == value) load(false) else { period.value = value; rows.value = JSONArray(); nextBefore.value = null } }, enabled = !loading.value) { Text(if (period.value == value) "• $label" else label) } } }
            Text("India time • Weeks: Monday–Sunday"); Text("DATE / PERIOD     COUNT     TOTAL INR"); HorizontalDivider()
            if (loading.value) Text("Loading…"); if (error.value.isNotBlank()) Text(error.value)
            // The empty notice appears only after loading finished without an error.
            if (!loading.value && rows.value.length() == 0 && error.value.isBlank()) Text("No expenses submitted in this period.")
            repeat(rows.value.length()) { row -> val item = rows.value.getJSONObject(row)
                // Daily rows show only the start. Other periods show the range, e.g. "start – end"
                // for a week.
                Text(if (period.value == "day") item.optString("start") else "${item.optString("start")} – ${item.optString("end")}")
                Text("${item.optInt("count")} entries • INR ${item.optString("total")}"); Text(if (item.optBoolean("closed")) (if (period.value == "day") "DAY ENDED" else "PERIOD ENDED") else "IN PROGRESS")
                // Setting the row's start opens the entries dialog above, which clears it again on
                // dismiss.
                TextButton({ selectedStart.value = item.optString("start") }) { Text("VIEW ENTRIES AND RECEIPTS") }
                HorizontalDivider() }
            TextButton({ load(false) }, enabled = !loading.value) { Text("REFRESH") }
            if (nextBefore.value != null) TextButton({ load(true) }, enabled = !loading.value) { Text("LOAD OLDER") }
        } })
}
/**
 * Lists single expenses for one period start, paged by an opaque cursor.
 */
@Composable
private fun ExpensePeriodEntriesDialog(period: String, start: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val rows = remember { mutableStateOf(JSONArray()) }; val cursor = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }; val message = remember { mutableStateOf("") }; val total = remember { mutableStateOf("") }; val receipt = remember { mutableStateOf<String?>(null) }
    // Unlike nextBefore, the cursor is URL-encoded before being added to the query.
    fun load(append: Boolean = false) { if (loading.value) return; loading.value = true; val suffix = if (append && cursor.value != null) "&cursor=${URLEncoder.encode(cursor.value, "UTF-8")}" else ""
        managementAuthenticatedJson(context, "GET", "/profile/me/expense-history/entries?period=$period&start=$start$suffix", null) { code, body ->
            loading.value = false
            // If summary is absent, the header falls back to "0 entries • TOTAL INR 0.00".
            if (code in 200..299 && body.optBoolean("ok")) { val incoming = body.optJSONArray("rows") ?: JSONArray(); if (append) rows.value = JSONArray().also { n -> repeat(rows.value.length()) { n.put(rows.value.get(it)) }; repeat(incoming.length()) { n.put(incoming.get(it)) } } else rows.value = incoming; cursor.value = body.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" }; val summary = body.optJSONObject("summary"); total.value = "${summary?.optInt("count") ?: 0} entries • TOTAL INR ${summary?.optString("total") ?: "0.00"}"; message.value = "" }
            else message.value = body.optString("error", "Unable to load entries") } }
    LaunchedEffect(period, start) { load(false) }
    // The selected expense id is inserted into the receipt path. Dismissing the preview clears the
    // selection.
    receipt.value?.let { StaffEvidencePreview("/profile/me/expenses/$it/receipt") { receipt.value = null } }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onDismiss) { Text("CLOSE") } }, title = { Text("EXPENSES • $start") },
        text = { Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(total.value); if (message.value.isNotBlank()) Text(message.value); if (loading.value) Text("Loading…")
            repeat(rows.value.length()) { i -> val item = rows.value.getJSONObject(i); Text("${item.optString("date")} • INR ${item.optString("amount")}"); Text(item.optString("details"))
                // Manager status depends only on whether manager_approved_at is null. Founder
                // status shows final_state, or PENDING when that key is missing.
                Text("Manager: ${if (item.isNull("manager_approved_at")) "Pending" else "Approved"} · Founder: ${item.optString("final_state", "PENDING")}")
                TextButton({ receipt.value = item.optString("id") }) { Text("VIEW RECEIPT") }; HorizontalDivider() }
            // LOAD MORE appears only while the server returned a next cursor. REFRESH reloads the
            // first page.
            if (cursor.value != null) TextButton({ load(true) }, enabled = !loading.value) { Text("LOAD MORE") }; TextButton({ load(false) }, enabled = !loading.value) { Text("REFRESH") } } } )
}
