/*
 * Holds the text fields and photo URL shown on an ID card, plus a founder flag.
 */
package com.example.omcaremanagement

private data class FounderIdCardUi(val publicId: String, val displayName: String, val designation: String, val mobile: String, val email: String, val address: String, val photoUrl: String, val isFounder: Boolean)
