package com.example.omcaremanagement

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * The poster is stored as a base64 JPEG data URI, and on failure posterState keeps its old value.
 */
private suspend fun updatePosterFromUri(context: Context, uri: Uri, posterState: MutableState<String>, messageState: MutableState<String>, processingState: MutableState<Boolean>) {
    try {
        // The inner catch turns any exception into a message, while the outer finally clears
        // processingState on success, failure or cancellation.
        try {
            val jpeg = withContext(Dispatchers.IO) { prepareAdsPoster(context, uri) }
            posterState.value = "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)
            // Size is rounded up to whole kilobytes
            messageState.value = "Poster ready (${(jpeg.size + 999) / 1000} KB)"
        } catch (exception: Exception) {
            messageState.value = (exception.message ?: "Unable to read poster") + ". Previous poster, if any, is unchanged."
        }
    } finally { processingState.value = false }
}

private suspend fun uploadVideoFromUri(context: Context, uri: Uri, messageState: MutableState<String>, videoUrlState: MutableState<String>, processingState: MutableState<Boolean>) {
    try {
        try {
            // Each upload phase reported by the callback replaces the message, so the user sees
            // progress.
            val url = uploadAdVideo(context, uri) { phase -> messageState.value = phase }
            // videoUrlState is set only after the upload returns a URL, so a failed upload keeps
            // the previous video.
            videoUrlState.value = url
            messageState.value = "Video ready — preview it before publishing"
        } catch (exception: Exception) {
            messageState.value = (exception.message ?: "Video upload failed") + ". Form and previous media are unchanged."
        }
    } finally { processingState.value = false }
}

// The picked image re-encoded as JPEG; blocking, so callers run it on Dispatchers.IO.
fun prepareAdsPoster(context: Context, uri: Uri): ByteArray {
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IllegalArgumentException("Unable to read this image")
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}
