/*
 * Holds one lab document's file metadata and review status for display; its three AI fields may be
 * omitted when constructing it.
 */
package com.example.omcaremanagement

data class FounderLabDocumentUi(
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
