/*
 * Holds a management document's type, file name, review status and rejection reason.
 */
package com.example.omcaremanagement

data class FounderManagementDocumentUi(
    val id: String,
    val documentType: String,
    val originalFileName: String,
    val reviewStatus: String,
    val rejectionReason: String
)
