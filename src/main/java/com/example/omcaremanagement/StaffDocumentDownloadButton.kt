/*
 * Provides a Compose button that saves a server document to a location the user picks. A click
 * cleans the name and opens the system create-document picker. The chosen Uri starts a background
 * download, authorised with the staff bearer token, that writes into that Uri. The result is
 * posted back to the main thread. Two remembered states are shared by every step: busy, which
 * disables the button and changes its label, and a message shown under it.
 */
package com.example.omcaremanagement

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.net.HttpURLConnection
import java.net.URL

@Composable
fun StaffDocumentDownloadButton(path: String, name: String, mime: String) {
    val context = LocalContext.current
    val busyDelegate = remember { mutableStateOf(false) }
    val messageDelegate = remember { mutableStateOf("") }
    // A blank MIME type falls back to a generic binary type, so the picker still opens.
    val mimeType = if (mime.isBlank()) "application/octet-stream" else mime
    val contract = ActivityResultContracts.CreateDocument(mimeType)
    // Keyed on context and path, so a new path gives a callback that downloads the new path. The
    // two states are remembered, so they stay the same objects across recompositions.
    val onDocumentCreated = remember(context, path) {
        { uri: Uri? ->
            onDocumentPicked(busyDelegate, context, path, messageDelegate, uri)
        }
    }
    val launcher = rememberLauncherForActivityResult(contract, onDocumentCreated)
    val onClick = remember(launcher, name) {
        { launchWithSafeName(launcher, name) }
    }
    // Disabling the button while busy stops a second download from starting before the first has
    // finished.
    val enabled = !isDownloadBusy(busyDelegate)
    val buttonContent: @Composable RowScope.() -> Unit = {
        StaffDocumentDownloadButtonLabel(busyDelegate)
    }
    TextButton(onClick = onClick, enabled = enabled, content = buttonContent)
    // The message stays blank until the first download finishes, and it stays until the next one
    // ends.
    if (!downloadMessage(messageDelegate).isBlank()) {
        Text(downloadMessage(messageDelegate))
    }
}

internal fun isDownloadBusy(busyDelegate: MutableState<Boolean>): Boolean {
    return busyDelegate.value
}

internal fun setDownloadBusy(busyDelegate: MutableState<Boolean>, value: Boolean) {
    busyDelegate.value = value
}

internal fun downloadMessage(message: MutableState<String>) = message.value

private fun setDownloadMessage(message: MutableState<String>, value: String) { message.value = value }

@Composable
internal fun RowScope.StaffDocumentDownloadButtonLabel(busy: MutableState<Boolean>) {
    Text(if (isDownloadBusy(busy)) "DOWNLOADING..." else "DOWNLOAD / OPEN DOCUMENT")
}

internal fun onDocumentPicked(
    busy: MutableState<Boolean>,
    context: Context,
    pendingDocumentPath: String,
    pendingDownloadMessage: MutableState<String>,
    uri: Uri?
) {
    // A null Uri means the picker was cancelled, so busy stays false and nothing is shown.
    if (uri == null) return
    // Busy is set on the main thread before the thread starts, so the button disables at once.
    setDownloadBusy(busy, true)
    Thread { runDownload(context, pendingDocumentPath, uri, busy, pendingDownloadMessage) }.start()
}

// Runs on a background thread; the outcome is reported back on the main thread.
private fun runDownload(
    context: Context,
    pendingDocumentPath: String,
    uri: Uri,
    busy: MutableState<Boolean>,
    pendingDownloadMessage: MutableState<String>
) {
    val result = runCatching {
        // A missing token throws here, and runCatching turns it into the message "Login required".
        val token = staffReviewAccessToken(context) ?: error("Login required")
        val connection = (URL(ApiConfig.baseUrl(context) + pendingDocumentPath)
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            // Reading responseCode sends the request. Any status other than 200, including other
            // 2xx codes, counts as a failure.
            if (connection.responseCode != 200) error("Download failed. Refresh login and retry.")
            context.contentResolver.openOutputStream(uri)?.use { output ->
                connection.inputStream.use { input -> input.copyTo(output) }
            } ?: error("Cannot save document")
        } finally {
            // Runs whether the copy succeeds or throws, so the connection is always released.
            connection.disconnect()
        }
    }
    // Only a success leaves no message; a failure without one gets a generic text.
    val error = result.exceptionOrNull()?.let { it.message ?: "Download failed." }
    // The state writes are posted to the main looper instead of being made on this worker thread.
    Handler(Looper.getMainLooper()).post { finishDownload(error, busy, pendingDownloadMessage) }
}

private fun finishDownload(
    error: String?,
    busy: MutableState<Boolean>,
    pendingDownloadMessage: MutableState<String>
) {
    // Busy is cleared on every outcome. A null error means success and sets the saved-document
    // text.
    setDownloadBusy(busy, false)
    setDownloadMessage(pendingDownloadMessage, error ?: "Document saved. Open it from Downloads / Files.")
}

// Replaces unsafe characters, limits the length and falls back to a default name.
internal fun launchWithSafeName(launcher: ManagedActivityResultLauncher<String, Uri?>, filename: String) {
    // Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
    // so "Care plan (v2).pdf" becomes "Care_plan__v2_.pdf". Only an empty name ends up blank and
    // becomes "document".
    val fileName = filename.replace(Regex("[^A-Za-z0-9._-]"), "_").take(100).ifBlank { "document" }
    launcher.launch(fileName)
}
