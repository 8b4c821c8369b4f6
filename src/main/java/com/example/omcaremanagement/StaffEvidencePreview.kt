package com.example.omcaremanagement

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Staff evidence preview dialog: loads a photo through the management API and shows it
// or a fallback message.
@Composable
fun StaffEvidencePreview(path: String, onApprove: (() -> Unit)? = null, onDismiss: () -> Unit) {
    // The callback both stores the result and ends loading, so a null bitmap falls through to the
    // fallback message instead of leaving the loading text up.
    val context = LocalContext.current
    // Keyed on path so a new path starts from a null bitmap and a loading state instead of showing
    // the previous photo.
    val bitmapState = remember(path) { mutableStateOf<Bitmap?>(null) }
    val loadingState = remember(path) { mutableStateOf(true) }

    LaunchedEffect(path) {
        // The path is appended directly after the API base, so it is expected to begin with "/"; the
        // same string keys both remembered states and the effect.
        val url = ApiConfig.baseUrl(context) + path
        managementAuthenticatedPhotoBitmap(context, url) { bitmap ->
            bitmapState.value = bitmap
            loadingState.value = false
        }
    }

    // Here Close takes the confirm slot and Download/Approve the dismiss slot, the reverse of the
    // Uri-based preview.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { EvidencePreviewCloseButton(onDismiss) },
        dismissButton = {
            EvidencePreviewActions(
                bitmapState = bitmapState,
                context = context,
                onApprove = onApprove,
            )
        },
        title = { Text("Staff attendance photo") },
        text = {
            val bitmap = bitmapState.value
            when {
                // Loading is checked before the bitmap, so nothing is drawn until the callback has
                // run.
                loadingState.value -> Text("Loading photo...")
                // heightIn caps tall photos at 480dp, while fillMaxWidth lets them use the
                // dialog's full width.
                bitmap != null -> Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Evidence photo",
                    modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp),
                )
                else -> Text("Preview unavailable. Refresh your login and retry. PDFs open through Download document.")
            }
        },
    )
}
