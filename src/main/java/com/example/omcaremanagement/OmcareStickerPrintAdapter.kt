/*
 * Gives a finished PDF file to the Android print framework without redrawing it. onLayout only
 * names the document after the file. onWrite streams the whole file into the destination and
 * reports ALL_PAGES, whatever page ranges were asked for.
 */
package com.example.omcaremanagement

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.FileOutputStream

/**
 * Hands the finished sticker sheet PDF to the print system unchanged, so it prints at actual size.
 * The context is the caller's; the file already holds every page.
 */
class OmcareStickerPrintAdapter(context: Context, private val file: File) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // The signal is checked first, so a cancelled layout never builds document info.
        if (cancellationSignal.isCanceled) { callback.onLayoutCancelled(); return }
        // No page count is set, so only the name and the document content type are reported.
        val info = PrintDocumentInfo.Builder(file.name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .build()
        // On the first layout oldAttributes is null, so layoutChanged is true. After that it is
        // true only when the attributes differ.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        try {
            // The entire file is copied and the requested pages are ignored. use closes both
            // streams even when the copy throws.
            file.inputStream().use { input -> FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) } }
            // Cancellation is checked only after the copy has finished.
            if (cancellationSignal.isCanceled) callback.onWriteCancelled() else callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (error: Exception) {
            // Any failure, including a missing file, is reported with its message or the fallback
            // text.
            callback.onWriteFailed(error.message ?: "Unable to print stickers")
        }
    }
}
