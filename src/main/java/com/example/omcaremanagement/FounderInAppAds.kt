/*
 * Lets the founder pick a poster image and an ad video, process them off the UI and show the
 * results in one Compose section. A picked poster is decoded, re-encoded as JPEG and stored as a
 * Base64 data URL. A picked video goes to uploadAdVideo, and the returned URL is stored. Both
 * flows share one processing flag and one message line. The flag is set before launching and
 * cleared in a finally block, so the buttons come back even when a step throws.
 */
package com.example.omcaremanagement

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * A failure replaces only the message, so poster keeps its last value; the outer finally clears
 * processing on success, failure or cancellation.
 */
private suspend fun updatePosterFromUri(context: Context, uri: Uri, posterState: MutableState<String>, messageState: MutableState<String>, processingState: MutableState<Boolean>) {
    try {
        try {
            // Decoding and compressing run on Dispatchers.IO; the state writes that follow run
            // back in the caller's coroutine.
            val jpeg = withContext(Dispatchers.IO) { prepareAdsPoster(context, uri) }
            // Stored as a data URL; FounderInAppAdsSection later takes the part after the first
            // comma to redraw the image.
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
            // Each phase text reported by uploadAdVideo overwrites the message, so the latest
            // progress is shown.
            val url = uploadAdVideo(context, uri) { phase -> messageState.value = phase }
            videoUrlState.value = url
            messageState.value = "Video ready — preview it before publishing"
        } catch (exception: Exception) {
            // videoUrl is only set after a successful upload, so a failure leaves it as it was.
            messageState.value = (exception.message ?: "Video upload failed") + ". Form and previous media are unchanged."
        }
    } finally { processingState.value = false }
}

// The picked image re-encoded as JPEG; blocking, so callers run it on Dispatchers.IO.
fun prepareAdsPoster(context: Context, uri: Uri): ByteArray {
    // A null stream and an undecodable image both reach the elvis and throw, which the caller
    // turns into a message.
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IllegalArgumentException("Unable to read this image")
    // Quality 85 on the 0..100 scale; the bitmap is compressed at its decoded size, with no
    // scaling.
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}

// The founder's in-app ad media: a poster from a picked image and a video uploaded in chunks. The pickers
// stay disabled while one of them is processing.
@Composable
fun FounderInAppAdsSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val poster = remember { mutableStateOf("") }
    val videoUrl = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val processing = remember { mutableStateOf(false) }
    val posterPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Set before the launch so both buttons disable at once; a null uri from a cancelled
            // picker changes nothing.
            processing.value = true
            scope.launch { updatePosterFromUri(context, uri, poster, message, processing) }
        }
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            processing.value = true
            scope.launch { uploadVideoFromUri(context, uri, message, videoUrl, processing) }
        }
    }
    // Keyed on the poster string, so the Base64 decode runs only when a new poster arrives; an
    // empty poster has no comma, which gives an empty payload and no image.
    val posterImage = remember(poster.value) {
        poster.value.substringAfter(",", "").takeIf { it.isNotEmpty() }
            ?.let { Base64.decode(it, Base64.DEFAULT) }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("FOUNDER • IN-APP ADS", style = MaterialTheme.typography.titleLarge)
        Button({ posterPicker.launch("image/*") }, Modifier.fillMaxWidth(), enabled = !processing.value) { Text("CHOOSE POSTER IMAGE") }
        Button({ videoPicker.launch("video/*") }, Modifier.fillMaxWidth(), enabled = !processing.value) { Text("UPLOAD AD VIDEO") }
        if (processing.value) CircularProgressIndicator()
        if (message.value.isNotBlank()) Text(message.value)
        posterImage?.let { Image(it.asImageBitmap(), "Ad poster", Modifier.fillMaxWidth()) }
        if (videoUrl.value.isNotBlank()) Text("Video: ${videoUrl.value}")
    }
}
