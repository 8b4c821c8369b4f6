package com.example.omcaremanagement

/**
 * UI model for a doctor's profile, practice and verification details in the founder screens.
 */
private data class FounderDoctorUi(
    val userId: String,
    val publicId: String,
    val doctorName: String,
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
