/*
 * Shows an attached evidence image in a dialog, decodes it from a content URI off the main thread,
 * and offers to save it to the shared Pictures collection, plus an optional approve action.
 * StaffEvidencePreview owns the bitmap state and passes that same MutableState to
 * EvidencePreviewActions, so the Download button turns on once decoding finishes. Saving first
 * inserts a MediaStore row and then writes JPEG bytes into it, and the row is deleted if any step
 * throws.
 */
package com.example.omcaremanagement

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun StaffEvidencePreview(
    uri: Uri,
    onDismiss: () -> Unit,
    onApprove: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Keyed on uri, so a new uri starts again from null and never shows or downloads the previous
    // image. The holder itself is kept because EvidencePreviewActions reads it directly.
    val bitmapState = remember(uri) { mutableStateOf<Bitmap?>(null) }
    var bitmap by bitmapState
    var error by remember(uri) { mutableStateOf(false) }
    // Runs once per uri. A decode that yields no bitmap fails through requireNotNull and sets
    // error, so the dialog does not stay on the loading text.
    LaunchedEffect(uri) {
        runCatching {
            withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri).use { stream ->
                    requireNotNull(BitmapFactory.decodeStream(stream))
                }
            }
        }.onSuccess { bitmap = it }.onFailure { error = true }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { EvidencePreviewActions(bitmapState, context, onApprove) },
        dismissButton = { EvidencePreviewCloseButton(onDismiss) },
        title = { Text("Attached evidence") },
        text = {
            when {
                // Error is checked before bitmap, so a failed decode shows this message even
                // though bitmap stays null.
                error -> Text("Unable to preview evidence")
                bitmap != null -> Image(
                    bitmap = bitmap!!.asImageBitmap(),
                    contentDescription = "Report evidence",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp)
                )
                else -> Text("Loading evidence...")
            }
        }
    )
}

// The Close button of the evidence previews.
@Composable
fun EvidencePreviewCloseButton(onDismiss: () -> Unit) {
    TextButton(onDismiss) { Text("Close") }
}

// Download (the decoded photo as a JPEG in Pictures/OMCARE) and, when the caller supplies it, Approve.
@Composable
fun EvidencePreviewActions(bitmapState: MutableState<Bitmap?>, context: Context, onApprove: (() -> Unit)?) {
    Row {
        TextButton(
            enabled = bitmapState.value != null,
            onClick = {
                val image = bitmapState.value
                if (image != null) {
                    // Store the evidence as a JPEG in the shared Pictures collection
                    var inserted: Uri? = null
                    try {
                        val resolver = context.contentResolver
                        val values = ContentValues().apply {
                            // The millisecond timestamp gives saves made at different moments
                            // different names, for example OMCARE-evidence-1700000000000.jpg.
                            put(MediaStore.Images.Media.DISPLAY_NAME, "OMCARE-evidence-${System.currentTimeMillis()}.jpg")
                            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                            // RELATIVE_PATH is only written on Android 10 (Q) and later. Older
                            // versions leave out the column.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/OMCARE")
                            }
                        }
                        val uri = requireNotNull(
                            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ) { "Cannot create download" }
                        // Recorded before any writing, so the catch block can delete the row if
                        // opening the stream or compressing fails.
                        inserted = uri
                        val output = checkNotNull(resolver.openOutputStream(uri)) { "Cannot save download" }
                        // compress returns false when it cannot write. require turns that into an
                        // exception, which reaches the cleanup. The quality value 95 is on the
                        // 0–100 JPEG scale.
                        output.use { stream ->
                            require(image.compress(Bitmap.CompressFormat.JPEG, 95, stream))
                        }
                        Toast.makeText(context, "Evidence saved to Pictures/OMCARE", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        // A half-written entry is removed so no broken image stays in the gallery.
                        inserted?.let { context.contentResolver.delete(it, null, null) }
                        // Covers every failure the same way: an insert that returns null, a
                        // missing output stream, or a failed compress.
                        Toast.makeText(context, "Unable to save evidence", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        ) { Text("Download") }
        // Approve appears only when a callback is passed. Unlike Download, it does not wait for
        // the image to load.
        if (onApprove != null) {
            TextButton(onClick = onApprove) { Text("Approve action") }
        }
    }
}
