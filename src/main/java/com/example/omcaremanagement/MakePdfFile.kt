/*
 * Forwards the sticker snapshot and its size, as count, to makePdf and returns the resulting File.
 */
package com.example.omcaremanagement

import android.content.Context

import java.io.File

private suspend fun makePdfFile(
    snapshot: List<String>,
    size: Int,
    context: Context
): File = makePdf(
    context = context,
    stickers = snapshot,
    count = size
)
