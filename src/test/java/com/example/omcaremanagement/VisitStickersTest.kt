/*
 * Tests the visit QR sticker screen against the server that StandInRule starts. The server is
 * seeded with three stickers (unused, mapped to prov-1, disabled), three providers, one settlement
 * event and two no-show candidates. scan() feeds a code into the screen by answering the scanner
 * intent with a SCAN_RESULT extra. The tests then check the server's stickers, requests, events
 * and noShows, the files the app saves, prints or shares, and the texts shown.
 */
package com.example.omcaremanagement

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.omcaremanagement.stubs.ShadowPrintManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VisitStickersTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openVisits() {
        rule.click("VISIT QR STICKERS")
        // Precise Labs is seeded provider prov-3. It appears once the unfiltered provider list has
        // loaded.
        rule.waitFor("Precise Labs", substring = true)
    }

    private fun scan(contents: String) {
        rule.click("SCAN UNUSED STICKER")
        // The contents are passed raw, so a test can give either a check-in URL with a code
        // parameter or a bare code.
        rule.answer(Intent().putExtra("SCAN_RESULT", contents))
    }

    @Test
    fun stickerIsMappedToTheChosenProvider() {
        openVisits()
        rule.type("Search approved provider", "pune")
        rule.click("SEARCH PROVIDER")
        // The server matches the term against name, city and public_id, ignoring case. Only City
        // Care Hospital (Pune) remains, so waiting for Precise Labs (Delhi) to vanish means the
        // search has been answered.
        rule.waitUntil(10_000) { !rule.shown("Precise Labs", substring = true) }
        rule.click("City Care Hospital · Pune · HOSPITAL · HOS-2001")
        rule.waitFor("Assign to: City Care Hospital · Pune")

        scan("https://carewell.example/check-in?code=OMV-MAPPED000002")
        // The seeded sticker OMV-MAPPED000002 already carries prov-1's name, public_id and role.
        rule.waitFor("Already mapped: Dr. Anil Menon • DOC-1001 • DOCTOR")
        // A bare code works as well as a URL; this seeded sticker is inactive.
        scan("OMV-DISABLED0003")
        rule.waitFor("DISABLED STICKER")
        scan("https://carewell.example/check-in?code=OMV-UNUSED000001")
        rule.waitFor("Unused sticker • ready to map")
        // The server logs each request as method and URI, which shows that only the code from the
        // URL's query reached the lookup.
        assertEquals("GET /visit-qr/lookup?code=OMV-UNUSED000001", standIn.server.requests.last())
        // The screen shows the code's last eight characters: OMV-UNUSED000001 gives ED000001.
        assertTrue(rule.shown("Sticker: ED000001"))
        rule.click("CONFIRM ASSIGNMENT")
        rule.waitFor("Sticker assigned to City Care Hospital")
        assertEquals("prov-2", standIn.server.stickers.getValue("OMV-UNUSED000001").getString("provider_user_id"))

        rule.click("MAP NEW SINGLE QR ID NOW")
        rule.waitFor("1 IDs • 2 stickers")
        rule.click("CANCEL")
        // stickers is a linked map, so its last value is the code that the one-ID batch has just
        // added.
        val mapped = standIn.server.stickers.values.last()
        assertEquals("prov-2", mapped.getString("provider_user_id"))
        rule.waitFor("QR mapped to City Care Hospital")
        rule.click("DISABLE THIS STICKER")
        rule.waitFor("Sticker disabled")
        // The disable route sets active on the same JSONObject held in the map, so the reference
        // taken earlier sees the change.
        assertFalse(mapped.getBoolean("active"))
    }

    @Test
    fun batchSheetIsSavedPrintedAndShared() {
        openVisits()
        // One seeded sticker is disabled and is not reprinted.
        val before = standIn.server.stickers.size
        rule.click("CREATE NEW BATCH OF 50 UNIQUE QR IDs")
        rule.waitFor("50 IDs • 100 stickers")
        assertEquals(before + 50, standIn.server.stickers.size)
        rule.click("CANCEL")
        rule.click("REPRINT EXISTING STICKERS")
        // The reprint lists only active codes: 3 + 50 minus the disabled one gives 52 IDs, printed
        // twice as 104 stickers.
        rule.waitFor("${before + 49} IDs • ${2 * (before + 49)} stickers")
        rule.click("CANCEL")
        // A fresh batch of 50 is made again so that the size loop below prints exactly 100
        // stickers.
        rule.click("CREATE NEW BATCH OF 50 UNIQUE QR IDs")
        rule.click("CANCEL")
        // Every ID twice: 100 stickers, 12 / 28 / 15 to a page.
        listOf(60 to 9, 40 to 4, 50 to 7).forEach { (size, pages) ->
            rule.click("$size mm")
            rule.click("SAVE PRINTABLE PDF")
            val saved = File(rule.activity.cacheDir, "saved-$size.pdf")
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, rule.answer(Intent().setData(Uri.fromFile(saved))).action)
            rule.waitFor("Print PDF saved • verify 100% / actual-size scale before printing")
            // The pattern needs a space and a slash after Page, so it counts page objects but not
            // the /Type /Pages tree. Expected counts: 100 stickers at 12 per page gives 9 pages,
            // at 28 gives 4, and at 15 gives 7.
            assertEquals(pages, Regex("/Type /Page /").findAll(saved.readText()).count())
            rule.click("REFRESH SETTLEMENT REPORT")
        }

        rule.click("PRINT BY NETWORK PRINTER")
        rule.waitUntil(10_000) { ShadowPrintManager.spooled.isNotEmpty() }
        // The last size chosen in the loop was 50 mm, so the spooled job has that sheet's 7 pages.
        assertEquals(7, Regex("/Type /Page /").findAll(ShadowPrintManager.spooled.last().readText()).count())

        // Clears the intents already started (the file pickers), so the next started activity is
        // the share chooser.
        shadowOf(rule.activity).clearNextStartedActivities()
        rule.click("SHARE STICKER SHEET")
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI must come from the app's file provider authority, not be a file path.
        assertEquals("content://com.example.omcaremanagement.staff.evidence", "${uri.scheme}://${uri.authority}")
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The same URI also travels in clipData, next to the read grant flag checked above.
        assertEquals(uri, share.clipData!!.getItemAt(0).uri)
        assertTrue(rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.decodeToString().startsWith("%PDF"))
    }

    @Test
    fun settlementReportAndNoShowClosure() {
        openVisits()
        rule.click("REFRESH SETTLEMENT REPORT")
        rule.waitFor("Asha Patel → Dr. Anil Menon", substring = true)
        rule.click("REVIEW POSSIBLE NO-SHOW: Ravi Kumar", substring = true)
        rule.type("No-show / closure reason", "No reply")
        // "No reply" has 8 characters; the server requires at least 10 for a no-show reason.
        rule.onNodeWithText("CLOSE + RECORD").assertIsNotEnabled()
        rule.type("No-show / closure reason", "Patient confirmed no visit")
        rule.onNodeWithText("CLOSE + RECORD").assertIsEnabled()
        rule.click("CLOSE + RECORD")
        rule.waitFor("No-show recorded")
        rule.click("REFRESH SETTLEMENT REPORT")
        // The server removes bk-7 from the candidates and adds a NO_SHOW_CLOSED event; Meena Das's
        // bk-9 remains a candidate.
        rule.waitFor("NO_SHOW_CLOSED", substring = true)
        assertFalse(rule.shown("REVIEW POSSIBLE NO-SHOW: Ravi Kumar", substring = true))
        assertTrue(rule.shown("REVIEW POSSIBLE NO-SHOW: Meena Das", substring = true))
    }
}
