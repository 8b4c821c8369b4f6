package com.example.omcaremanagement

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement

// A person's steps on the app: wait for a text, click, type. Network answers arrive on the main looper,
// so every step waits for what it expects instead of sleeping.
typealias AppRule = AndroidComposeTestRule<*, *>

fun AppRule.waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.shown(text: String, substring: Boolean = false) = onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

// Scrolls the node into view where it has a scrolling parent (dialog buttons have none).
fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

// Waits until the control is there and enabled (a request in flight disables most of them).
fun AppRule.click(text: String, substring: Boolean = false) {
    waitUntil(10_000) { runCatching { onNodeWithText(text, substring).assertIsEnabled() }.isSuccess }
    onNodeWithText(text, substring).scrolled().performClick()
    waitForIdle()
}

fun AppRule.type(label: String, text: String) {
    onNodeWithText(label).scrolled().performTextReplacement(text)
    waitForIdle()
}
