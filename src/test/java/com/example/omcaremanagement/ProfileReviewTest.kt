/*
 * Runs the four profile review sections against StandInRule's server. It checks the live lists,
 * the tab filters and search, a confirmed approval, and the review dialog's rules for reasons,
 * returning documents, previews, field edits and a lost answer. The helpers find list rows by a
 * name beside its REVIEW button. They find tab chips through their sibling chips, because the same
 * words also appear on buttons and in status lines.
 */
package com.example.omcaremanagement

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileReviewTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are the six patient labels in server order. The fourth has no name, so its email is
     * the label.
     */
    private val patients = listOf("Asha Patel", "Ravi Kumar", "Meena Das", "patient4@omcare.example", "Suresh Iyer", "Farah Ali")

    /**
     * Keeps this list's order and counts a label only where it sits in a row with a REVIEW button.
     */
    private fun showing() = patients.filter { name -> rule.onAllNodes(hasText(name) and hasAnySibling(hasText("REVIEW"))).fetchSemanticsNodes().isNotEmpty() }

    private fun tab(name: String) {
        // A tab is told apart from the row REVIEW buttons and status text by having an ALL or
        // REJECTED chip beside it. The ALL tab itself is found through REJECTED.
        rule.onNode(hasText(name) and (hasAnySibling(hasText("ALL")) or hasAnySibling(hasText("REJECTED")))).scrolled().performClick()
        rule.waitForIdle()
    }

    private fun openReview(name: String) {
        rule.click("PATIENT PROFILE REVIEW")
        rule.waitFor(name)
        // Clicks the REVIEW button in the named row.
        rule.onNode(hasText("REVIEW") and hasAnySibling(hasText(name))).scrolled().performClick()
        rule.waitFor("Personal Details")
    }

    /**
     * Every decision needs the reason first, then the action, then Confirm.
     */
    private fun decide(action: String, reason: String) {
        rule.type("Required action reason", reason)
        rule.click(action)
        rule.click("Confirm")
    }

    @Test
    fun eachSectionLoadsItsLiveProfiles() {
        // Each section is checked by its first profile and its header.
        listOf("PATIENT" to "Asha Patel", "HOSPITAL" to "Sunrise Hospital", "DOCTOR" to "Dr. Nisha Rao", "LAB" to "Precise Labs").forEach { (section, first) ->
            rule.click("$section PROFILE REVIEW")
            rule.waitFor(first)
            assertTrue(rule.shown("$section • LIVE PROFILE REVIEW"))
            rule.click("BACK TO HOME")
        }
    }

    @Test
    fun tabsSearchAndNames() {
        rule.click("PATIENT PROFILE REVIEW")
        rule.waitFor("Asha Patel")
        // No name: the email stands as the name too.
        assertEquals(2, rule.onAllNodesWithText("patient4@omcare.example").fetchSemanticsNodes().size)
        tab("REVIEW")
        // REVIEW holds three profiles, APPROVED two and REJECTED one; together they are all six.
        assertEquals(listOf("Asha Patel", "Suresh Iyer", "Farah Ali"), showing())
        tab("APPROVED")
        assertEquals(listOf("Ravi Kumar", "patient4@omcare.example"), showing())
        tab("REJECTED")
        assertEquals(listOf("Meena Das"), showing())
        tab("ALL")
        // The search is trimmed, ignores case and also matches the email.
        rule.type("Search", " patient2@OMCARE ")
        assertEquals(listOf("Ravi Kumar"), showing())
        rule.type("Search", "nobody")
        rule.waitFor("No matching server profiles.")
    }

    @Test
    fun confirmedDecisionShowsTheNewStatus() {
        openReview("Asha Patel")
        decide("Approve", "Documents verified")
        rule.waitFor("Profile approved")
        rule.click("Save & Close")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Status: APPROVED") and hasAnySibling(hasText("Asha Patel"))).fetchSemanticsNodes().isNotEmpty() }
        // The decision goes to the server as a POST to the approve path for that patient id.
        assertTrue("POST /staff-review/patients/pat-1/approve" in standIn.server.requests)
    }

    @Test
    fun reviewDialogRules() {
        openReview("Asha Patel")
        // "no" is two characters, below the 3–1000 limit, so nothing is sent.
        decide("Reject", "no")
        rule.waitFor("Enter a reason (3–1000 characters) first.")
        assertFalse(standIn.server.requests.any { it.endsWith("/reject") })

        rule.type("Required action reason", "Upload a clearer permit")
        rule.click("Return documents")
        rule.waitFor("Section documents returned for changes")
        // Returning documents sends the section name "documents".
        assertEquals("documents", standIn.server.bodies.last { it.has("section") }.getString("section"))

        rule.click("View Identity Picture")
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Review document")).fetchSemanticsNodes().isNotEmpty() }
        rule.click("Close preview")

        rule.click("Edit Fields")
        rule.type("city", "Pune")
        rule.type("Required action reason", "Moved to Pune")
        rule.click("Save Edited Profile")
        // The edited field is shown with its new value after saving.
        rule.waitFor("city: Pune")

        // The lost answer surfaces the retry message instead of a status.
        standIn.server.loseNextAnswer = true
        decide("Suspend", "Under investigation")
        rule.waitFor("Gateway timeout. Retry.")
    }
}
