/*
 * Fee settings for one role, defaulting to FREE with empty amount text.
 */
package com.example.omcaremanagement

data class FeeUi(
    val role: String,
    val patientOnly: Boolean,
    val mode: String = "FREE",
    val chargeType: String = "FREE",
    val fixedAmount: String = "",
    val percentageRate: String = ""
)
