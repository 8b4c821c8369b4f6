/*
 * Uploads a picked video to the in-app ads endpoints and returns the processed video's URL.
 * uploadAdVideo copies the content URI into a cache temp file capped at 100 MB, opens an upload
 * session, sends the file as numbered Base64 chunks, finishes the session and polls its status.
 * Every server call goes through videoRequest. The temp file is deleted however the function
 * exits.
 */
package com.example.omcaremanagement

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Wraps the callback of managementAuthenticatedJson as a suspending call: a 2xx code resumes with
 * the JSON, and any other code throws with the body's "error" text or a message naming the code.
 * The isActive check avoids resuming a cancelled continuation.
 */
private suspend fun videoRequest(
    context: Context,
    method: String,
    path: String,
    body: JSONObject? = null
): JSONObject = suspendCancellableCoroutine { continuation ->
    managementAuthenticatedJson(
        context,
        method,
        "/founder/in-app-ads$path",
        body
    ) { code, json ->
        if (continuation.isActive) {
            if (code in 200..299) continuation.resume(json)
            else continuation.resumeWithException(IllegalStateException(json.optString("error", "Video request failed (HTTP $code)")))
        }
    }
}

suspend fun uploadAdVideo(
    context: Context,
    uri: Uri,
    progress: (String) -> Unit
): String {
    val staged = File.createTempFile("omcare-ad-", ".video", context.cacheDir)
    try {
        withContext(Dispatchers.IO) {
            val stream = context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Unable to read video")
            stream.use { input ->
                staged.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The total is checked before writing, so a source one byte over 100 MB
                        // fails while copying.
                        if (total > 100L * 1024 * 1024) throw IllegalArgumentException("Choose a video under 100 MB")
                        out.write(buffer, 0, read)
                    }
                }
            }
        }
        // The returned uploadId keys every later path.
        val start = videoRequest(context, "POST", "/video/start", JSONObject().put("size", staged.length()))
        val uploadId = start.getString("uploadId")
        var sent = 0L
        var index = 0
        withContext(Dispatchers.IO) {
            staged.inputStream().use { input ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // copyOf(read) trims a short final read so stale bytes from the previous
                    // buffer are not sent.
                    videoRequest(context, "POST", "/video/$uploadId/chunk", JSONObject().put("index", index).put("data", Base64.encodeToString(buffer.copyOf(read), Base64.NO_WRAP)))
                    sent += read; index++
                    withContext(Dispatchers.Main) { progress("Uploading video: ${sent * 100 / staged.length()}%") }
                }
            }
        }
        videoRequest(context, "POST", "/video/$uploadId/finish", JSONObject())
        progress("Compressing video… Please keep this screen open.")
        // Poll the server until the processed video is ready or fails.
        repeat(90) {
            // Ninety polls two seconds apart allow about three minutes before the timeout error.
            delay(2_000)
            val status = videoRequest(context, "GET", "/video/$uploadId/status")
            // Any other state, including a missing one, keeps polling.
            when (status.optString("state")) {
                "READY" -> return status.getString("videoUrl")
                "FAILED" -> throw IllegalStateException(status.optString("error", "Unable to compress this video"))
            }
        }
        throw IllegalStateException("Video preparation timed out. Try again later.")
    } finally {
        // NonCancellable lets the delete run even after cancellation.
        withContext(NonCancellable + Dispatchers.IO) { staged.delete() }
    }
}
