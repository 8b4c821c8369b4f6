package com.example.omcaremanagement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

// State accessors and callbacks used by the management staff review section:
// its tab buttons, search, refresh and staff record cards.

private fun readRows(rows: MutableState<JSONArray>): JSONArray = rows.value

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
 * Null means no staff record is open; clearing it returns the section to the list.
 */
internal fun clearSelection(selected: MutableState<String?>): kotlin.Unit {
    writeSelected(selected, null)
    return kotlin.Unit
}

/**
 * The counter's value carries no meaning; only the change matters, so anything reading it reruns
 * on each increment. Two calls before a recomposition still leave the counter two higher than
 * before.
 */
internal fun requestRefresh(refresh: MutableIntState): kotlin.Unit {
    writeRefresh(refresh, readRefresh(refresh) + 1)
    return kotlin.Unit
}

internal fun onSearchChange(search: MutableState<String>, it: String): kotlin.Unit {
    writeSearch(search, it)
    return kotlin.Unit
}

/**
 * The tab name itself is stored as the status filter, so labels and filter values must match
 * exactly.
 */
internal fun selectStatusTab(tab: String, status: MutableState<String?>): kotlin.Unit {
    writeStatus(status, tab)
    return kotlin.Unit
}

// The active tab is shown in brackets.
@Composable
internal fun RowScope.StatusTabLabel(tab: String, status: MutableState<String?>) {
    // Compares against the exact tab string; a null status, before any tab is chosen, leaves every
    // label unbracketed.
    Text(if (status.value == tab) "[$tab]" else tab)
}

/**
 * Same increment as requestRefresh, so both buttons trigger the same reload.
 */
internal fun refreshStaffList(refresh: MutableIntState): kotlin.Unit {
    writeRefresh(refresh, readRefresh(refresh) + 1)
    return kotlin.Unit
}

@Composable
internal fun ColumnScope.StaffRecordCardContent(
    name: String,
    row: JSONObject,
    recordStatus: String,
    selected: MutableState<String?>
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(name, style = MaterialTheme.typography.titleMedium)
        Text(row.optString("publicId"))
        Text(row.optString("email"))
        // ifBlank also replaces whitespace-only values with "Not provided", not only missing keys.
        Text("Mobile: ${row.optString("mobile").ifBlank { "Not provided" }}")
        Text("Location: ${row.optString("address").ifBlank { "Not provided" }}")
        Text("Status: $recordStatus")
        // Stores the row's userId; optString yields an empty string when the key is absent, so the
        // selection becomes "" rather than null.
        Button(
            onClick = { selected.value = row.optString("userId") },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Details") }
    }
}
