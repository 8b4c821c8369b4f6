/*
 * Copies a generated PDF's bytes into a content URI through the content resolver, then reports
 * success or failure by setting a Compose state string.
 */
package com.example.omcaremanagement

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private suspend fun exportPdf(
    context: Context,
    uri: Uri,
    file: File,
    scope: CoroutineScope,
    message: MutableState<String>
) {
    runCatching {
        // A null output stream becomes an error, so it reaches onFailure like any I/O exception.
        context.contentResolver.openOutputStream(uri)?.use { out ->
            FileInputStream(file).use { it.copyTo(out) }
        } ?: error("Cannot save")
    }.onSuccess {
        // Both messages are written from a coroutine on Main.
        scope.launch(Dispatchers.Main) {
            message.value = "Sticker PDF saved. Print at actual size / 100%."
        }
    }.onFailure {
        scope.launch(Dispatchers.Main) { message.value = "Could not save PDF. Retry." }
    }
}
