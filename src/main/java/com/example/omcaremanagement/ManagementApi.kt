package com.example.omcaremanagement

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import org.json.JSONObject

/**
 * The management API's settings. The base URL defaults to the production server; the access token is
 * stored by sign-in, which is not part of this program (no token means "Login required").
 */
object ApiConfig {
    const val DEFAULT_BASE_URL = "https://omcare.example/api/management/security"
    const val PREFERENCES = "omcare_api"
    const val KEY_BASE_URL = "base_url"
    const val KEY_ACCESS_TOKEN = "access_token"

    // The application context of the last caller, so apiRequest can read the same token.
    @Volatile
    private var appContext: Context? = null

    /**
     * Every call records the application context. accessToken(), which takes no context, depends
     * on that, so it returns null until some caller has gone through here.
     */
    fun preferences(context: Context): SharedPreferences {
        appContext = context.applicationContext
        return context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    fun baseUrl(context: Context): String =
        preferences(context).getString(KEY_BASE_URL, null)?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: DEFAULT_BASE_URL

    fun accessToken(): String? = appContext?.let { staffReviewAccessToken(it) }
}

fun staffReviewAccessToken(context: Context): String? =
    ApiConfig.preferences(context).getString(ApiConfig.KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() }

class ApiResponse(val content: String)

// One authenticated call: the status code and the body's bytes. Blocking, so callers run it off the main thread.
internal fun managementHttp(
    url: String,
    method: String,
    token: String,
    body: ByteArray? = null,
    contentType: String = "application/json",
    headers: Map<String, String> = emptyMap()
): Pair<Int, ByteArray> {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        // Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        // A JVM HttpURLConnection refuses PATCH; it is then sent as POST with the usual override header.
        try { connection.requestMethod = method } catch (e: ProtocolException) {
            connection.requestMethod = "POST"
            connection.setRequestProperty("X-HTTP-Method-Override", method)
        }
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Accept", "application/json")
        // Caller headers are applied after the defaults, so a header with the same name replaces
        // Authorization or Accept.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            // Content-Type must be set before the output stream is opened, because request
            // properties cannot change once the connection is made.
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body) }
        }
        val code = connection.responseCode
        // For error codes HttpURLConnection throws from inputStream, so the error stream is read
        // instead. A missing error stream gives an empty body.
        val stream = if (code >= 400) connection.errorStream else connection.inputStream
        return code to (stream?.use { it.readBytes() } ?: ByteArray(0))
    } finally {
        connection.disconnect()
    }
}

/**
 * A body that is not JSON, such as an HTML error page or an empty body, becomes an ok=false object
 * carrying the HTTP code. This also happens for a 2xx code, so callers always receive a
 * JSONObject.
 */
private fun jsonAnswer(code: Int, bytes: ByteArray): JSONObject = try {
    JSONObject(String(bytes, Charsets.UTF_8))
} catch (e: Exception) {
    JSONObject().put("ok", false).put("error", "Unexpected server response (HTTP $code)")
}

// Runs the call on a background thread and posts (code, json) to the main looper; code 0 is a local failure.
private fun managementJsonCall(
    context: Context,
    method: String,
    path: String,
    body: ByteArray?,
    contentType: String,
    headers: Map<String, String>,
    callback: (Int, JSONObject) -> Unit
) {
    // The URL and token are read on the caller's thread. A missing token only fails inside the
    // worker, where it is reported as code 0 with "Login required".
    val url = ApiConfig.baseUrl(context) + path
    val token = staffReviewAccessToken(context)
    Thread {
        val (code, json) = try {
            val (code, bytes) = managementHttp(url, method, token ?: error("Login required"), body, contentType, headers)
            code to jsonAnswer(code, bytes)
        } catch (e: Exception) {
            0 to JSONObject().put("ok", false).put("error", e.message ?: "Network error")
        }
        // The callback always runs on the main looper, so it may write Compose state directly.
        Handler(Looper.getMainLooper()).post { callback(code, json) }
    }.start()
}

/**
 * A null body sends the request without any body, as GET calls need.
 */
fun managementAuthenticatedJson(
    context: Context,
    method: String,
    path: String,
    body: JSONObject?,
    callback: (Int, JSONObject) -> Unit
) = managementJsonCall(context, method, path, body?.toString()?.toByteArray(Charsets.UTF_8), "application/json", emptyMap(), callback)

// The metadata (Base64 JSON, may be empty) travels in a request header beside the raw body.
fun managementStaffAuthenticatedRawUpload(
    context: Context,
    bytes: ByteArray,
    type: String,
    path: String,
    metadata: String,
    callback: (Int, JSONObject) -> Unit
) = managementJsonCall(context, "POST", path, bytes, type, if (metadata.isEmpty()) emptyMap() else mapOf("X-Upload-Metadata" to metadata), callback)

// Null when there is no token, the answer is not 2xx or its bytes are not an image.
fun managementAuthenticatedPhotoBitmap(context: Context, url: String, callback: (Bitmap?) -> Unit) {
    val token = staffReviewAccessToken(context)
    Thread {
        val bitmap = runCatching {
            val (code, bytes) = managementHttp(url, "GET", token ?: error("Login required"))
            // decodeByteArray returns null for bytes that are not an image, and a non-2xx code
            // also gives null.
            if (code in 200..299) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
        }.getOrNull()
        Handler(Looper.getMainLooper()).post { callback(bitmap) }
    }.start()
}

// Blocking; throws with the server's error text when the answer is not 2xx.
fun apiRequest(baseUrl: String, path: String, method: String = "GET", bodyJson: JSONObject? = null): ApiResponse {
    // The token comes from the context that ApiConfig last recorded, while the base URL is
    // whatever the caller passes.
    val token = ApiConfig.accessToken() ?: throw IllegalStateException("Login required")
    val (code, bytes) = managementHttp(baseUrl + path, method, token, bodyJson?.toString()?.toByteArray(Charsets.UTF_8))
    val content = String(bytes, Charsets.UTF_8)
    if (code !in 200..299) {
        // The server's "error" field is used when the body is JSON and the field is non-blank. For
        // example, an HTTP 404 with an HTML body gives "Request failed (HTTP 404)".
        throw IllegalStateException(runCatching { JSONObject(content).optString("error") }.getOrNull()?.ifBlank { null } ?: "Request failed (HTTP $code)")
    }
    return ApiResponse(content)
}
