/*
 * Drives the daily expenses dialog the way a person would and checks the result against
 * StandInRule's server. The tests cover submitting, the local validation rules, a retry after a
 * lost answer, paging, a camera capture, history by period and receipt preview and download. Each
 * test opens the dialog from the home through openExpenses. Expected totals are computed from the
 * server's own rows rather than written in by hand.
 */
package com.example.omcaremanagement

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.omcaremanagement.stubs.ManagementStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExpensesTest {
    /**
     * Order 0 makes StandInRule the outer rule. Its server is ready before MainActivity launches
     * and stays up until the activity is gone.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are the receipt bytes given to the picker and camera. Submitted rows are compared to
     * them byte for byte.
     */
    private val receipt = ManagementStandIn.png(0x00838F)

    /**
     * Sums the amounts to two decimals, as the dialog prints them. For example, 100 and 50.5 give
     * "150.50".
     */
    private fun total(rows: List<ManagementStandIn.Expense>) = rows.fold(BigDecimal.ZERO) { t, e -> t + e.amount }.setScale(2).toPlainString()

    /**
     * "Today" is the server's date, not the device clock.
     */
    private fun today() = standIn.server.expenses.filter { it.date == standIn.server.today }

    private fun openExpenses() {
        rule.click("DAILY EXPENSES")
        // The date line shows only once the dialog has loaded its data.
        rule.waitFor("Date: ${standIn.server.today}")
    }

    /**
     * By default a PNG receipt is picked. Passing null skips the photo so the submit button's
     * rules can be tested.
     */
    private fun fill(details: String, amount: String, photo: Uri? = rule.sharedFile("bill.png", receipt)) {
        rule.type("Details", details)
        rule.type("Amount (INR)", amount)
        if (photo != null) {
            rule.click("UPLOAD EVIDENCE PHOTO")
            rule.answer(Intent().setData(photo))
        }
    }

    @Test
    fun submittedExpenseJoinsTheDay() {
        openExpenses()
        // The day starts with six seeded expenses.
        rule.waitFor("TODAY'S SUBMITTED EXPENSES: 6 • TOTAL INR ${total(today())}")
        fill("Taxi to hospital", "150.25")
        rule.click("SUBMIT EXPENSE")
        rule.waitFor("Expense submitted. Add the next entry below.")
        // The newest server row is the one just submitted.
        val saved = standIn.server.expenses.last()
        assertEquals("Taxi to hospital" to BigDecimal("150.25"), saved.details to saved.amount)
        assertArrayEquals(receipt, saved.receipt)
        rule.waitFor("TODAY'S SUBMITTED EXPENSES: 7 • TOTAL INR ${total(today())}")
        assertTrue(rule.shown("Taxi to hospital"))
    }

    @Test
    fun amountDetailsAndPhotoRules() {
        openExpenses()
        // With no photo, submit stays disabled even though the details and amount are filled.
        fill("AB", "5", photo = null)
        rule.onNodeWithText("SUBMIT EXPENSE").assertIsNotEnabled()
        rule.click("UPLOAD EVIDENCE PHOTO")
        rule.answer(Intent().setData(rule.sharedFile("bill.png", receipt)))
        rule.onNodeWithText("SUBMIT EXPENSE").assertIsEnabled()
        rule.type("Details", "A")
        // One character of details disables submit again, while "AB" enables it.
        rule.onNodeWithText("SUBMIT EXPENSE").assertIsNotEnabled()
        rule.type("Details", "AB")
        // Each amount is rejected in the app: zero, one above 1000000, and three decimals.
        listOf("0", "1000000.50", "12.345").forEach { amount ->
            rule.type("Amount (INR)", amount)
            rule.click("SUBMIT EXPENSE")
            rule.waitFor("Enter a valid amount with up to two decimals.")
        }
        // None of these attempts reached the server.
        assertTrue(standIn.server.requests.none { it.startsWith("POST") })
        // 1000000 is accepted, so the next errors come only from the files.
        rule.type("Amount (INR)", "1000000")
        // The files are a non-image, one byte over 10 MB, and zero bytes, each paired with the
        // error it should show.
        listOf("notes.txt" to "hello".toByteArray(), "huge.png" to ByteArray(10 * 1024 * 1024 + 1), "empty.png" to ByteArray(0)).zip(
            listOf("Choose a JPEG, PNG or WEBP image.", "File must be 10 MB or smaller.", "Selected file is empty.")
        ).forEach { (file, error) ->
            rule.click("REPLACE EVIDENCE PHOTO")
            rule.answer(Intent().setData(rule.sharedFile(file.first, file.second)))
            rule.click("SUBMIT EXPENSE")
            rule.waitFor(error)
        }
        assertTrue(standIn.server.requests.none { it.startsWith("POST") })
    }

    @Test
    fun retryAfterALostAnswerRecordsOneExpense() {
        openExpenses()
        fill("Lab courier", "80")
        // The server gets this POST, but the app sees a gateway timeout.
        standIn.server.loseNextAnswer = true
        rule.click("SUBMIT EXPENSE")
        rule.waitFor("Gateway timeout. Retry.")
        rule.click("RETRY SUBMISSION")
        rule.waitFor("Expense submitted. Add the next entry below.")
        // Both POSTs reach the server, yet only one expense is stored, so the retry does not
        // duplicate it.
        assertEquals(2, standIn.server.requests.count { it == "POST /profile/me/expenses" })
        assertEquals(1, standIn.server.expenses.count { it.details == "Lab courier" })
    }

    @Test
    fun loadMoreAndCameraPhoto() {
        openExpenses()
        // Only the newest rows load first; the older seed row appears after LOAD MORE.
        rule.waitFor("Seed expense 106")
        assertTrue(!rule.shown("Seed expense 101"))
        rule.click("LOAD MORE")
        rule.waitFor("Seed expense 101")

        rule.type("Details", "Meter reading")
        rule.type("Amount (INR)", "42")
        rule.click("TAKE EVIDENCE PHOTO")
        // The camera writes its photo to the URI it was given, then answers OK.
        val camera = shadowOf(rule.activity).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // Writes the receipt to the EXTRA_OUTPUT URI as a camera would. The result then carries no
        // data, hence answer(null).
        rule.activity.contentResolver.openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(receipt) }
        rule.answer(null)
        rule.waitFor("Evidence photo captured.")
        rule.click("SUBMIT EXPENSE")
        rule.waitFor("Expense submitted. Add the next entry below.")
        assertArrayEquals(receipt, standIn.server.expenses.last().receipt)
    }

    @Test
    fun historyByPeriodWithEntries() {
        openExpenses()
        rule.click("VIEW HISTORY")
        val today = standIn.server.today
        // History opens on today's entries. A row 40 days old shows only after LOAD OLDER.
        rule.waitFor("6 entries • INR ${total(today())}")
        assertTrue(!rule.shown(today.minusDays(40).toString()))
        rule.click("LOAD OLDER")
        rule.waitFor(today.minusDays(40).toString())
        rule.click("MONTHLY")
        // A month's rows are those sharing today's first day of the month.
        val month = standIn.server.expenses.filter { it.date.withDayOfMonth(1) == today.withDayOfMonth(1) }
        rule.waitFor("${month.size} entries • INR ${total(month)}")
        rule.click("• MONTHLY")
        // The first group opens that month's entries with their total.
        rule.onAllNodesWithText("VIEW ENTRIES AND RECEIPTS")[0].scrolled().performClick()
        rule.waitFor("EXPENSES • ${today.withDayOfMonth(1)}")
        rule.waitFor("${month.size} entries • TOTAL INR ${total(month)}")
    }

    @Test
    fun receiptPreviewDownloadsAndFallsBack() {
        openExpenses()
        rule.waitFor("Seed expense 106")
        rule.onAllNodesWithText("VIEW RECEIPT")[0].scrolled().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Evidence photo")).fetchSemanticsNodes().isNotEmpty() }
        val saved = ByteArrayOutputStream()
        // Registers a stream for the first MediaStore image URI so the downloaded bytes can be
        // read here.
        shadowOf(rule.activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        rule.click("Download")
        assertEquals("Evidence saved to Pictures/OMCARE", ShadowToast.getTextOfLatestToast())
        // 0xFF 0xD8 is the JPEG start marker, so the download is saved as JPEG.
        assertEquals(listOf(0xFF, 0xD8), saved.toByteArray().take(2).map { it.toInt() and 0xFF })
        rule.click("Close")

        // A lost answer makes the second preview show its fallback text.
        standIn.server.loseNextAnswer = true
        rule.onAllNodesWithText("VIEW RECEIPT")[1].scrolled().performClick()
        rule.waitFor("Preview unavailable. Refresh your login and retry. PDFs open through Download document.")
    }
}
