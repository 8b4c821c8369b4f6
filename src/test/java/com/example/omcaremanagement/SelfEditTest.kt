/*
 * Checks the staff self-edit dialog against StandInRule's server's pending profile changes. Only
 * changed fields are submitted. A change of email case alone does not count as a change. A new
 * email needs a verified OTP, and a successful submission raises StaffProfileReviewSignal, so the
 * home shows the approval notice.
 */
package com.example.omcaremanagement

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.omcaremanagement.stubs.ManagementStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelfEditTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openSelfEdit() {
        rule.click("EDIT MY PROFILE")
        rule.waitFor("Operations Manager")
    }

    /**
     * The last submitted change as JSON text, or null when nothing has been submitted.
     */
    private fun submitted() = standIn.server.pendingProfileChanges.lastOrNull()?.toString()

    @Test
    fun changedAddressIsSentForApproval() {
        // The signal is global and carries over between tests, so only its rise from this value is
        // checked.
        val signal = StaffProfileReviewSignal.intValue
        // The stored email differs from the lowercased field only in case: the same address.
        standIn.server.me.put("email", "Anita@OmCare.example")
        openSelfEdit()
        rule.type("City", "Kollam")
        rule.type("Mobile", "9000000001")
        rule.click("Submit for approval")
        // The exact JSON shows that only the two edited fields are sent.
        rule.waitUntil(10_000) { submitted() == """{"city":"Kollam","mobile":"9000000001"}""" }
        rule.waitFor("Profile changes sent for Founder approval.")
        assertEquals(signal + 1, StaffProfileReviewSignal.intValue)
    }

    @Test
    fun emailChangeNeedsAVerifiedOtp() {
        openSelfEdit()
        rule.click("Submit for approval")
        // An untouched form submits nothing.
        rule.waitFor("No changes to submit")
        rule.type("Email", "ANITA@OMCARE.example")
        // A change of case alone does not offer an OTP, and the submission then carries only the
        // city.
        assertFalse(rule.shown("Send email OTP"))
        rule.type("City", "Thrissur")
        rule.click("Submit for approval")
        rule.waitUntil(10_000) { submitted() == """{"city":"Thrissur"}""" }

        // The dialog closes after submitting, so it is reopened with the server's values.
        openSelfEdit()
        // The new email is trimmed and lowercased; the OTPs are keyed by that form.
        rule.type("Email", " Anita.Rao@Example.org ")
        rule.click("Submit for approval")
        rule.waitFor("Verify the new email first")
        rule.click("Send email OTP")
        rule.waitFor("OTP sent to new email")
        rule.type("Email OTP", "000000")
        rule.click("Verify email")
        rule.waitFor("Invalid OTP")
        // Reads the server's OTP for the lowercased address.
        rule.type("Email OTP", standIn.server.otps.getValue("anita.rao@example.org"))
        rule.click("Verify email")
        rule.waitFor("New email verified")
        // The first submit loses its answer; the retry then succeeds.
        standIn.server.loseNextAnswer = true
        rule.click("Submit for approval")
        rule.waitFor("Gateway timeout. Retry.")
        rule.click("Submit for approval")
        rule.waitUntil(10_000) { submitted()?.contains("anita.rao@example.org") == true }
        // The reopened form changed only the email, so exactly the email and its verification
        // token are sent.
        assertEquals(setOf("email", "emailVerificationToken"), standIn.server.pendingProfileChanges.last().keys().asSequence().toSet())
    }

    @Test
    fun replacePhotoUploadsThePickedImage() {
        openSelfEdit()
        rule.click("Replace photo")
        val photo = ManagementStandIn.png(0x4E342E)
        rule.answer(Intent().setData(rule.sharedFile("me.png", photo)))
        // The picked image reaches the server unchanged, and the dialog then closes.
        rule.waitUntil(10_000) { standIn.server.photo.isNotEmpty() }
        assertArrayEquals(photo, standIn.server.photo)
        rule.waitUntil(10_000) { !rule.shown("Edit profile") }
    }
}
