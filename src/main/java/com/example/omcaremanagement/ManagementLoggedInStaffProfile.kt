/*
 * Holds a logged-in staff member's contact, photo and bank details, with a cheque flag.
 */
package com.example.omcaremanagement

/**
 * Private to this file; every field defaults to empty or false, so a profile can be built without
 * arguments.
 */
private data class ManagementLoggedInStaffProfile(
    val publicId: String = "",
    val displayName: String = "",
    val designation: String = "",
    val mobile: String = "",
    val email: String = "",
    val address: String = "",
    val photoUrl: String = "",
    val bankAccountName: String = "",
    val bankAccountNumber: String = "",
    val bankIfscCode: String = "",
    val cancelledChequeNotAvailable: Boolean = false,
)
