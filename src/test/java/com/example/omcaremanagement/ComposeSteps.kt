package com.example.omcaremanagement

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

// A person's steps on the app: wait for a text, click, type. Network answers arrive on the main looper,
// so every step waits for what it expects instead of sleeping.
typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/**
 * Polls the semantics tree until a node with the text exists. After the timeout, ten seconds by
 * default, waitUntil throws and fails the test.
 */
fun AppRule.waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Checks once with no waiting, so use it only after a step that has already waited.
 */
fun AppRule.shown(text: String, substring: Boolean = false) = onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

// Scrolls the node into view where it has a scrolling parent (dialog buttons have none).
fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

// Waits until the control is there and enabled (a request in flight disables most of them).
fun AppRule.click(text: String, substring: Boolean = false) {
    // runCatching turns a failed assertion into false, so a missing control and a disabled one
    // both keep the wait going.
    waitUntil(10_000) { runCatching { onNodeWithText(text, substring).assertIsEnabled() }.isSuccess }
    onNodeWithText(text, substring).scrolled().performClick()
    waitForIdle()
}

fun AppRule.type(label: String, text: String) {
    onNodeWithText(label).scrolled().performTextReplacement(text)
    waitForIdle()
}

// Answers the activity that the app started for a result (a picker, the camera, the scanner) and returns
// the request.
fun AppRule.answer(data: Intent?): Intent {
    val started = shadowOf(activity)
    // The start may follow asynchronous work, so poll until a request is recorded instead of
    // taking it at once.
    waitUntil(10_000) { started.peekNextStartedActivityForResult() != null }
    val request = started.nextStartedActivityForResult
    // Data may be null, as with the camera, whose photo arrives only through the URI it was given.
    started.receiveResult(request.intent, Activity.RESULT_OK, data)
    waitForIdle()
    return request.intent
}

// A file that a picker hands back, shared by the app's FileProvider; no bytes leaves it missing.
fun AppRule.sharedFile(name: String, bytes: ByteArray?): Uri {
    // The folder must lie under a root that the app's FileProvider declares, or getUriForFile
    // throws IllegalArgumentException.
    val file = File(File(activity.cacheDir, "expense-camera").apply { mkdirs() }, name)
    if (bytes != null) file.writeBytes(bytes)
    return FileProvider.getUriForFile(activity, "com.example.omcaremanagement.staff.evidence", file)
}
