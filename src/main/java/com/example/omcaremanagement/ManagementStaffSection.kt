/*
 * Shows a management screen that loads staff records from the server, filters them on the device
 * by status tab and free-text search, and opens a review dialog for one record.
 * ManagementStaffSection holds all state in remembered holders and passes them to small top-level
 * helpers that read or write them, so each change goes through Compose state and triggers
 * recomposition. An integer counter keys the LaunchedEffect, and incrementing it from the Refresh
 * button or from the dialog reruns the GET. While the selected user id is non-null the dialog is
 * shown, and clearing it hides the dialog again.
 */
package com.example.omcaremanagement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

// State accessors and callbacks used by the management staff review section:
// its tab buttons, search, refresh and staff record cards.

private fun readRows(rows: MutableState<JSONArray>): JSONArray = rows.value

/**
 * The whole array is replaced rather than edited in place, and assigning a new value is what
 * Compose observes.
 */
private fun writeRows(rows: MutableState<JSONArray>, array: JSONArray) { rows.value = array }

private fun readSearch(search: MutableState<String>): String = search.value

private fun writeSearch(search: MutableState<String>, value: String) { search.value = value }

private fun readStatus(status: MutableState<String?>): String? = status.value

private fun writeStatus(status: MutableState<String?>, value: String) { status.value = value }

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

private fun readMessage(message: MutableState<String>): String = message.value

private fun writeMessage(message: MutableState<String>, value: String) { message.value = value }

private fun readSelected(selected: MutableState<String?>): String? = selected.value

private fun writeSelected(selected: MutableState<String?>, value: String?) { selected.value = value }

private fun readRefresh(refresh: MutableIntState): Int = refresh.intValue

private fun writeRefresh(refresh: MutableIntState, value: Int) { refresh.intValue = value }

/**
 * Setting null removes the dialog, because ManagementStaffSection composes it only while selected
 * holds a value.
 */
internal fun clearSelection(selected: MutableState<String?>) {
    writeSelected(selected, null)
}

/**
 * Raising the counter changes the LaunchedEffect key, so the load restarts; for example, 3 becomes
 * 4 and a new GET is sent.
 */
internal fun requestRefresh(refresh: MutableIntState) {
    writeRefresh(refresh, readRefresh(refresh) + 1)
}

internal fun onSearchChange(search: MutableState<String>, value: String) {
    writeSearch(search, value)
}

/**
 * Tab strings must equal a record's status field exactly, because the list filter compares them
 * with ==.
 */
internal fun selectStatusTab(tab: String, status: MutableState<String?>) {
    writeStatus(status, tab)
}

// The active tab is shown in brackets.
@Composable
internal fun RowScope.StatusTabLabel(tab: String, status: MutableState<String?>) {
    // With status "APPROVED", the APPROVED button reads "[APPROVED]" and the other buttons show
    // plain text.
    Text(if (status.value == tab) "[$tab]" else tab)
}

/**
 * Does the same increment as requestRefresh and is used by the Refresh button.
 */
internal fun refreshStaffList(refresh: MutableIntState) {
    writeRefresh(refresh, readRefresh(refresh) + 1)
}

@Composable
internal fun ColumnScope.StaffRecordCardContent(
    name: String,
    row: JSONObject,
    recordStatus: String,
    selected: MutableState<String?>
) {
    // optString returns an empty string for missing fields, so mobile and address fall back to
    // "Not provided", while publicId and email may show as blank lines.
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(name, style = MaterialTheme.typography.titleMedium)
        Text(row.optString("publicId"))
        Text(row.optString("email"))
        Text("Mobile: ${row.optString("mobile").ifBlank { "Not provided" }}")
        Text("Location: ${row.optString("address").ifBlank { "Not provided" }}")
        Text("Status: $recordStatus")
        // Storing the userId makes the parent composable open the review dialog for this record.
        Button(
            onClick = { selected.value = row.optString("userId") },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Details") }
    }
}

// The staff list: loads GET /staff-review/staff, filters it by status tab and search, and opens the staff
// review dialog from a record card's Details.
@Composable
fun ManagementStaffSection() {
    val context = LocalContext.current
    val rows = remember { mutableStateOf(JSONArray()) }
    val search = remember { mutableStateOf("") }
    val status = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<String?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    // Keyed on the counter, so it runs on first composition and again after each increment,
    // cancelling any load still running.
    LaunchedEffect(readRefresh(refresh)) {
        writeLoading(loading, true)
        // Loading is cleared before the result is checked, so a failed request still re-enables
        // Refresh and hides the spinner.
        managementAuthenticatedJson(context, "GET", "/staff-review/staff", null) { code, json ->
            writeLoading(loading, false)
            // Success needs both a 2xx code and ok true; otherwise the server's error text, or a
            // default, is shown and the earlier rows stay.
            if (code in 200..299 && json.optBoolean("ok")) {
                // A response without a staff array becomes an empty list.
                writeRows(rows, json.optJSONArray("staff") ?: JSONArray())
                writeMessage(message, "")
            } else writeMessage(message, json.optString("error", "Unable to load staff"))
        }
    }
    // The second callback reloads the list, for example after a decision made in the dialog.
    readSelected(selected)?.let { userId ->
        StaffProfileReviewDialog("Staff profile", "staff", userId, { clearSelection(selected) }, { requestRefresh(refresh) })
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("STAFF • PROFILE REVIEW", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(readSearch(search), { onSearchChange(search, it) }, Modifier.fillMaxWidth(), label = { Text("Search") })
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // No status shows every row.
            TextButton({ status.value = null }) { Text(if (readStatus(status) == null) "[ALL]" else "ALL") }
            listOf("UNDER_REVIEW", "APPROVED", "REJECTED").forEach { tab -> TextButton({ selectStatusTab(tab, status) }) { StatusTabLabel(tab, status) } }
        }
        TextButton({ refreshStaffList(refresh) }, enabled = !readLoading(loading)) { Text("Refresh") }
        if (readLoading(loading)) CircularProgressIndicator()
        if (readMessage(message).isNotBlank()) Text(readMessage(message))
        // Counts the cards drawn in this pass to decide whether to show the empty-result note.
        var shown = 0
        val array = readRows(rows)
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are skipped.
            val row = array.optJSONObject(i) ?: continue
            val recordStatus = row.optString("status")
            val tab = readStatus(status)
            // The search matches anywhere in the row's JSON text, key names included, ignoring
            // case; "appr" matches a row with status APPROVED, and a search of only spaces matches
            // every row in the current tab.
            if ((tab == null || recordStatus == tab) && row.toString().contains(readSearch(search).trim(), true)) {
                shown++
                Card(Modifier.fillMaxWidth()) { StaffRecordCardContent(row.optString("fullName").ifBlank { row.optString("email") }, row, recordStatus, selected) }
            }
        }
        // Hidden while loading, so the note does not appear during a reload.
        if (!readLoading(loading) && shown == 0) Text("No matching staff records.")
    }
}
