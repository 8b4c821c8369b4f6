/*
 * Value record of a lab's identity, contact details, practice location, photo reference and three
 * separate status strings; all nineteen fields are required, and data-class equality compares
 * every one.
 */
package com.example.omcaremanagement

data class FounderLabUi(
    val userId: String,
    val publicId: String,
    val labName: String,
    val email: String,
    val mobile: String,
    val specialty: String,
    val practiceType: String,
    val practiceName: String,
    val address: String,
    val city: String,
    val district: String,
    val state: String,
    val pinCode: String,
    val verificationStatus: String,
    val registrationStatus: String,
    val submittedAt: String,
    val userStatus: String,
    val profilePhotoKey: String,
    val profilePhotoUrl: String
)
