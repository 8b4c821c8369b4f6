/*
 * Checks the founder ads screen against StandInRule's server. It picks a poster image, uploads an
 * MP4 in indexed chunks, rejects a non-MP4 and an oversize file, and deletes a staged cache copy
 * when the screen is left. Each pick clicks a button, then answers the picker with a shared file.
 * After a failed pick, the test checks that the media shown earlier is still there.
 */
package com.example.omcaremanagement

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.omcaremanagement.stubs.ManagementStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InAppAdsTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // An MP4 has its "ftyp" box at byte 4; 600 KB makes three chunks.
    private val mp4 = byteArrayOf(0, 0, 0, 0x18) + "ftypisom".toByteArray() + ByteArray(600 * 1024) { (it % 251).toByte() }

    /**
     * Passing null bytes hands back a URI whose file does not exist.
     */
    private fun pick(button: String, name: String, bytes: ByteArray?) {
        rule.click(button)
        rule.answer(Intent().setData(rule.sharedFile(name, bytes)))
    }

    private fun posterShown() = rule.onAllNodes(hasContentDescription("Ad poster")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun posterFromAPickedImage() {
        rule.click("FOUNDER IN-APP ADS")
        pick("CHOOSE POSTER IMAGE", "poster.png", ManagementStandIn.png(0xAD1457, 400, 300))
        // The size in KB depends on encoding, so the test waits on a substring and then matches
        // the text with a pattern.
        rule.waitUntil(10_000) { rule.shown("Poster ready (", substring = true) }
        val text = rule.onAllNodes(hasText("Poster ready (", substring = true)).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        assertTrue(text, Regex("Poster ready \\(\\d+ KB\\)").matches(text))
        assertTrue(posterShown())
        // The missing file fails to load, and the earlier poster stays shown.
        pick("CHOOSE POSTER IMAGE", "deleted.png", null)
        rule.waitFor(". Previous poster, if any, is unchanged.", substring = true)
        assertTrue(posterShown())
    }

    @Test
    fun videoUploadedInChunks() {
        rule.click("FOUNDER IN-APP ADS")
        pick("UPLOAD AD VIDEO", "ad.mp4", mp4)
        rule.waitFor("Video ready — preview it before publishing", timeout = 30_000)
        // One upload session was made, and its reassembled bytes equal the picked file.
        val upload = standIn.server.uploads.values.single()
        assertArrayEquals(mp4, upload.video)
        // Only the chunk bodies carry an index; they arrive 0, 1 and 2, in order.
        assertEquals(listOf(0, 1, 2), standIn.server.bodies.filter { it.has("index") }.map { it.getInt("index") })
        // The published address is the base URL, then /media/ads/, the upload id and .mp4.
        val url = "${standIn.server.baseUrl}/media/ads/${standIn.server.uploads.keys.single()}.mp4"
        assertTrue(rule.shown("Video: $url"))

        pick("UPLOAD AD VIDEO", "clip.avi", "RIFF....AVI LIST".toByteArray())
        rule.waitFor("Unable to compress this video: not an MP4 file. Form and previous media are unchanged.", timeout = 30_000)
        assertTrue(rule.shown("Video: $url"))

        // One byte over 100 MB is refused.
        pick("UPLOAD AD VIDEO", "huge.mp4", ByteArray(100 * 1024 * 1024 + 1))
        rule.waitFor("Choose a video under 100 MB. Form and previous media are unchanged.", timeout = 30_000)
    }

    @Test
    fun leavingDuringCompressionDeletesTheStagedCopy() {
        rule.click("FOUNDER IN-APP ADS")
        pick("UPLOAD AD VIDEO", "ad.mp4", mp4)
        rule.waitFor("Compressing video… Please keep this screen open.", timeout = 30_000)
        // The staged copy is a cache file whose name starts with omcare-ad-. Exactly one exists
        // while compressing, and it must be deleted within five seconds of leaving the screen.
        val staged = { rule.activity.cacheDir.listFiles { file -> file.name.startsWith("omcare-ad-") }!!.toList() }
        assertEquals(1, staged().size)
        rule.click("BACK TO HOME")
        rule.waitUntil(5_000) { staged().isEmpty() }
    }
}
