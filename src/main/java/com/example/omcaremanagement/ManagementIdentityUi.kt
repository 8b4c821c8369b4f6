/*
 * Holds one management identity's display values as strings, each defaulting to empty and visible
 * only within this file.
 */
package com.example.omcaremanagement

private data class ManagementIdentityUi(
    val displayName: String = "",
    val managementId: String = "",
    val roleLabel: String = "",
    val profilePhotoUrl: String = "",
    val designation: String = "",
    val mobile: String = "",
    val email: String = "",
    val address: String = ""
)
