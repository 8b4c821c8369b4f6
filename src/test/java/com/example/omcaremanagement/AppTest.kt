/*
 * Launches MainActivity under Robolectric and checks that the home shows a labelled button for
 * each of the nine homeEntries.
 */
package com.example.omcaremanagement

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsEveryScreen() {
        // These are the labels from homeEntries, in the same order.
        listOf(
            "PATIENT PROFILE REVIEW", "HOSPITAL PROFILE REVIEW", "DOCTOR PROFILE REVIEW", "LAB PROFILE REVIEW",
            "STAFF PROFILE REVIEW", "VISIT QR STICKERS", "FOUNDER IN-APP ADS", "DAILY EXPENSES", "EDIT MY PROFILE",
        ).forEach { rule.onNodeWithText(it).assertExists() }
    }
}
