/*
 * Holds one hospital's registration, contact, practice, address and status details as plain
 * strings.
 */
package com.example.omcaremanagement

/**
 * No field is nullable or has a default, so every value must be given as a String.
 */
data class FounderHospitalUi(
    val userId: String,
    val publicId: String,
    val hospitalName: String,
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
