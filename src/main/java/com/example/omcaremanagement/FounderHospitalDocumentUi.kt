/*
 * Holds one hospital document's file metadata and review status as plain values for display.
 */
package com.example.omcaremanagement

/**
 * Only the three AI fields have defaults, empty strings, so they may be omitted.
 */
data class FounderHospitalDocumentUi(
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
