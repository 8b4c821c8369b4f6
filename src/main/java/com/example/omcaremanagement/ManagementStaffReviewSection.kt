/*
 * Shows a Compose list of server profiles for one section and filters it on the device by status
 * and free text. The section string picks a module path, and every state holder is keyed on that
 * module. A refresh counter drives the loading effect. Tapping a card stores its id, which opens
 * StaffProfileReviewDialog. One of the dialog's callbacks clears that id and the other bumps the
 * counter so the list reloads.
 */
package com.example.omcaremanagement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray

// Holds the screen state, loads the profiles for a section, and lays out the filters and the list of matching cards.
@Composable
fun ManagementStaffReviewSection(section: String) {
    val context = LocalContext.current
    // Any section other than the three named ones maps to "labs", so for example "LAB" requests
    // "/staff-review/labs".
    val module = when (section) { "PATIENT" -> "patients"; "HOSPITAL" -> "hospitals"; "DOCTOR" -> "doctors"; else -> "labs" }
    // Because the state is remembered per module, switching section resets the rows, search,
    // filter, selection and counter.
    val rows = remember(module) { mutableStateOf(JSONArray()) }
    val search = remember(module) { mutableStateOf("") }; val status = remember(module) { mutableStateOf("ALL") }
    val loading = remember(module) { mutableStateOf(false) }; val message = remember(module) { mutableStateOf("") }
    val selected = remember(module) { mutableStateOf<String?>(null) }; val refresh = remember(module) { mutableIntStateOf(0) }
    // Reruns whenever the module or the refresh counter changes, and loading is cleared in both
    // branches. A non-2xx code or a false "ok" keeps the previous rows and shows the error. On
    // success the array under the module's key replaces the rows, or an empty array does if that
    // key is missing.
    LaunchedEffect(module, refresh.value) { loading.value = true; managementAuthenticatedJson(context, "GET", "/staff-review/$module", null) { c, j -> loading.value = false; if (c !in 200..299 || !j.optBoolean("ok")) { message.value = j.optString("error", "Unable to load profiles") } else { rows.value = j.optJSONArray(module) ?: JSONArray(); message.value = "" } } }
    // The dialog stays composed for as long as an id is selected.
    selected.value?.let { StaffProfileReviewDialog(module, it, { selected.value = null }, { refresh.value++ }) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("$section • LIVE PROFILE REVIEW", style = MaterialTheme.typography.titleLarge)
        Text("Review profiles, verify documents, request missing papers and approve or reject with a reason.")
        OutlinedTextField(search.value, { search.value = it }, Modifier.fillMaxWidth(), label = { Text("Search") })
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("ALL", "REVIEW", "APPROVED", "REJECTED").forEach { TextButton({ status.value = it }) { Text(it, fontWeight = if (status.value == it) FontWeight.Bold else FontWeight.Normal) } } }
        TextButton({ refresh.value++ }, enabled = !loading.value) { Text("Refresh") }
        if (loading.value) { CircularProgressIndicator() }
        if (message.value.isNotBlank()) { Text(message.value) }
        // Counts the cards drawn in this composition so the empty-list message can be decided
        // after the loop.
        var shown = 0
        for (i in 0 until rows.value.length()) {
            val item = rows.value.optJSONObject(i) ?: continue
            // Takes verificationStatus and falls back to userStatus, then uppercases it, so
            // "pending" becomes "PENDING".
            val raw = item.optString("verificationStatus", item.optString("userStatus")).uppercase(); val s = status.value
            // REVIEW covers three raw states and APPROVED also accepts ACTIVE. Any other filter,
            // such as REJECTED, needs an exact match.
            val vis = s == "ALL" || (s == "REVIEW" && raw in listOf("UNDER_REVIEW", "PENDING", "INCOMPLETE")) || (s == "APPROVED" && raw in listOf("APPROVED", "ACTIVE")) || raw == s
            // The query is matched case-insensitively against the whole JSON text, keys included,
            // so a blank query matches every row.
            if (vis && item.toString().contains(search.value.trim(), true)) {
                // Skips the literal "null" that optString can return for JSON null, and falls back
                // to the email.
                shown++; val name = listOf("doctorName", "hospitalName", "labName", "fullName").firstNotNullOfOrNull { field -> item.optString(field).takeIf { it.isNotBlank() && it != "null" } } ?: item.optString("email")
                Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { Text(name, style = MaterialTheme.typography.titleMedium); Text(item.optString("email")); Text("Status: $raw"); TextButton({ selected.value = item.optString("id") }) { Text("REVIEW", fontWeight = FontWeight.Bold) } } }
            }
        }
        // Hidden while loading so the empty message doesn't flash before the results arrive.
        if (!loading.value && shown == 0) { Text("No matching server profiles.") }
    }
}
