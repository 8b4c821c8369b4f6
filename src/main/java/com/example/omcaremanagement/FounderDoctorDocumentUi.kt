/*
 * Holds one uploaded document's type, file metadata, review status and creation time, with the
 * three ai fields defaulting to empty strings.
 */
package com.example.omcaremanagement

private data class FounderDoctorDocumentUi(
    val id: String,
    val documentType: String,
    val originalFileName: String,
    val mimeType: String,
    val fileSizeBytes: Long,
    val reviewStatus: String,
    val createdAt: String,
    val aiLabel: String = "",
    val aiReasons: String = "",
    val aiExpiry: String = ""
)
