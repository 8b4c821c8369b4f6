/*
 * Records one deleted profile's identity, deletion details, retained data, legal hold flag and
 * purge status, visible only within this file.
 */
package com.example.omcaremanagement

private data class DeletedProfile(
    val uuid: String,
    val name: String,
    val profileType: String,
    val deletedAt: String,
    val deletedBy: String,
    val deletionScope: String,
    val retainedData: String,
    val legalHold: Boolean,
    val purgeStatus: String
)
