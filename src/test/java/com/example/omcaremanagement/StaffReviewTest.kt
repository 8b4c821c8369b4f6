/*
 * Drives the staff profile review screens of MainActivity under Robolectric against the in-memory
 * server that StandInRule starts and stores as the app's settings before the compose rule launches
 * the activity. Every test first opens the review list, either directly or through openKavya,
 * which also opens Kavya Nair's detail dialog. It then acts through the UI and checks both the
 * screen and the server's recorded state (bodies, documentBytes). Some tests arm the server's
 * one-shot switches (holdNextAnswerMillis, loseNextAnswer) just before the request they should
 * hit.
 */
package com.example.omcaremanagement

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffReviewTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the server is running and its URL and
     * token are saved before MainActivity starts.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The four seeded staff rows in the server's order. showing() keeps this order, so the list
     * checks compare order as well as membership.
     */
    private val people = listOf("Kavya Nair", "Rahul Verma", "Divya Shetty", "Imran Khan")

    /**
     * A name counts only where a node with that text has a sibling reading Details, which is a row
     * of the list; the same name elsewhere on screen is not counted.
     */
    private fun showing() = people.filter { rule.onAllNodes(hasText(it) and hasAnySibling(hasText("Details"))).fetchSemanticsNodes().isNotEmpty() }

    private fun openKavya() {
        rule.click("STAFF PROFILE REVIEW")
        rule.waitFor("Kavya Nair")
        rule.onNode(hasText("Details") and hasAnySibling(hasText("Kavya Nair"))).scrolled().performClick()
        // This is the original_file_name of doc-1 in st-1's detail payload, so seeing it means the
        // detail request has been answered and rendered.
        rule.waitFor("kavya photo.png")
    }

    // Clicks a document's download button and answers the file picker with a file of the test's.
    private fun download(index: Int): Pair<Intent, File> {
        // Buttons follow the document order of the detail: index 0 is doc-1 (kavya photo.png),
        // index 1 is doc-2 (permit/2026.pdf).
        rule.onAllNodesWithText("DOWNLOAD / OPEN DOCUMENT")[index].scrolled().performClick()
        val file = File(rule.activity.cacheDir, "saved-$index")
        // The intent is returned with the file, so tests can check the picker request (action,
        // suggested title) and then the bytes written into the file.
        return rule.answer(Intent().setData(Uri.fromFile(file))) to file
    }

    @Test
    fun staffMemberIsApprovedFromTheList() {
        openKavya()
        rule.type("Review comments / document reason", "All papers checked")
        rule.click("Approve staff member")
        // Each document also has an Approve button, so the confirmation's Approve is picked by its
        // Cancel sibling.
        rule.onNode(hasText("Approve") and hasAnySibling(hasText("Cancel"))).performClick()
        rule.waitFor("Staff member approved.")
        // The server's staff approve route only changes the status, so the notes can be checked
        // only in the recorded request body.
        assertEquals("All papers checked", standIn.server.bodies.last { it.has("review_notes") }.getString("review_notes"))
        // The server sets the row for st-1 to APPROVED, and the list row carrying publicId
        // OMS-0001 must show it after reloading.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Status: APPROVED") and hasAnySibling(hasText("OMS-0001"))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun detailLoadsWhileTheSpinnerShows() {
        rule.click("STAFF PROFILE REVIEW")
        rule.waitFor("Kavya Nair")
        // Set only after the list has loaded, so the delay hits the detail request; the server
        // sleeps before processing, which keeps the spinner up.
        standIn.server.holdNextAnswerMillis = 3_000
        rule.onNode(hasText("Details") and hasAnySibling(hasText("Kavya Nair"))).scrolled().performClick()
        assertTrue(rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty())
        rule.waitFor("kavya photo.png")
    }

    @Test
    fun tabsAndSearch() {
        rule.click("STAFF PROFILE REVIEW")
        rule.waitFor("Kavya Nair")
        assertEquals(people, showing())
        rule.click("UNDER_REVIEW")
        // Seeded statuses: Kavya Nair and Imran Khan are UNDER_REVIEW, Rahul Verma is APPROVED and
        // Divya Shetty is REJECTED.
        assertEquals(listOf("Kavya Nair", "Imran Khan"), showing())
        rule.click("REJECTED")
        assertEquals(listOf("Divya Shetty"), showing())
        rule.click("ALL")
        // Only Divya Shetty's address is Mysuru, so a lower-case term still matching it shows that
        // the search ignores case.
        rule.type("Search", "mysuru")
        assertEquals(listOf("Divya Shetty"), showing())
        rule.type("Search", "nobody")
        rule.waitFor("No matching staff records.")
    }

    @Test
    fun documentsBadgesAndActions() {
        openKavya()
        // These are the badges for the seeded aiLabel values of doc-1 to doc-5, in that order.
        listOf("AI CHECKS PASSED", "AI NEAR EXPIRY - REVIEW REQUIRED", "AI DOUBT - REVIEW REQUIRED", "AI EXPIRED - REQUEST CURRENT DOCUMENT",
            "AI CHECK PENDING - MANUAL REVIEW AVAILABLE").forEach { assertTrue(it, rule.shown(it)) }
        // doc-3 is seeded with the literal string "null" as its expiry, and that string must not
        // be printed.
        assertFalse(rule.shown("Readable expiry: null"))
        // doc-1's Approve stays disabled until a comment is typed; the server also rejects
        // review_notes outside 3 to 1000 characters.
        rule.onAllNodesWithText("Approve")[0].assertIsNotEnabled()
        rule.type("Review comments / document reason", "Photo is clear")
        rule.onAllNodesWithText("Approve")[0].assertIsEnabled()
        rule.onAllNodesWithText("Approve")[0].scrolled().performClick()
        // The list shows one APPROVED member; the reloaded dialog adds the approved document.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Status: APPROVED").fetchSemanticsNodes().size == 2 }
        rule.waitUntil(10_000) { runCatching { rule.onAllNodesWithText("Request")[2].assertIsEnabled() }.isSuccess }
        rule.onAllNodesWithText("Request")[2].scrolled().performClick()
        rule.waitFor("Document request created.")
        rule.type("New document needed", "P")
        // A one-letter name keeps the button disabled; the server's document-request route
        // requires at least 2 characters.
        rule.onNode(hasText(" Request document")).assertIsNotEnabled()
        rule.type("New document needed", "Police clearance")
        rule.click(" Request document")
        // The new request also takes the comment still in the reason field, giving the entry
        // "Police clearance: Photo is clear • OPEN".
        rule.waitFor("Police clearance: Photo is clear • OPEN")
        assertTrue(rule.shown("NATIONAL_ID: Photo is clear • OPEN"))

        rule.onAllNodesWithText(" Preview")[0].scrolled().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Document preview")).fetchSemanticsNodes().isNotEmpty() }
        rule.click("Close")
        rule.onAllNodesWithText(" AI Review")[2].scrolled().performClick()
        // The server's ai-review answer for doc-3 carries the DOUBT label, so a second DOUBT text
        // appears next to the badge.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("AI DOUBT - REVIEW REQUIRED").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun savedEditSendsOnlyChangesAndReloads() {
        openKavya()
        rule.click(" Edit profile data")
        rule.type("mobile", "9000012345")
        rule.click("Save profile")
        rule.waitFor("mobile: 9000012345")
        // The server accepts only keys listed in editableFields. The body must hold the one
        // changed field and none of the unchanged ones.
        assertEquals("""{"mobile":"9000012345"}""", standIn.server.bodies.last { it.has("profile_data") }.getJSONObject("profile_data").toString())
        assertTrue(rule.shown("Saved profile changes."))
    }

    @Test
    fun downloadSavesTheDocument() {
        openKavya()
        val (intent, file) = download(0)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.action)
        // The suggested title swaps the space in "kavya photo.png" for an underscore.
        assertEquals("kavya_photo.png", intent.getStringExtra(Intent.EXTRA_TITLE))
        rule.waitFor("Document saved. Open it from Downloads / Files.")
        // The saved file must match byte for byte what the server's documents/doc-1/view route
        // serves.
        assertArrayEquals(standIn.server.documentBytes.getValue("doc-1"), file.readBytes())
    }

    @Test
    fun downloadFailures() {
        openKavya()
        // The server still processes the next request but replaces its answer with a 504.
        standIn.server.loseNextAnswer = true
        // The picker opens before the download request, so the title is still offered:
        // "permit/2026.pdf" becomes "permit_2026.pdf".
        assertEquals("permit_2026.pdf", download(1).first.getStringExtra(Intent.EXTRA_TITLE))
        rule.waitFor("Download failed. Refresh login and retry.")
        // commit() writes synchronously, so the token is gone before the next download starts;
        // "Login required" is the server's 401 text for a missing or wrong Bearer token.
        ApiConfig.preferences(rule.activity).edit().remove(ApiConfig.KEY_ACCESS_TOKEN).commit()
        download(0)
        rule.waitFor("Login required")
    }
}
