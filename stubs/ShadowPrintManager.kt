// Stand-in for the Android print system under Robolectric, which has none (PrintManager.print returns null).
// print() drives the document adapter as the print spooler does: start, layout, write every page to a spool
// file under the cache folder print-spool/, finish; it returns a queued print job. Registered in
// robolectric.properties.
package com.example.omcaremanagement.stubs

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PrintManager::class)
class ShadowPrintManager {
    @RealObject
    private lateinit var real: PrintManager

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
        val folder = File(RuntimeEnvironment.getApplication().cacheDir, "print-spool").apply { mkdirs() }
        val spool = File(folder, "${spooled.size + 1}-$printJobName.pdf")
        val cancel = CancellationSignal()
        // The adapter runs synchronously inside print() and its write result is ignored, so a
        // failed write still returns a queued job, unlike the real print spooler, which runs
        // later.
        documentAdapter.onStart()
        documentAdapter.onLayout(null, attributes ?: PrintAttributes.Builder().build(), cancel, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE).use { destination ->
                    documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, cancel, object : PrintDocumentAdapter.WriteResultCallback() {})
                }
            }
        }, null)
        documentAdapter.onFinish()
        spooled += spool
        val info = PrintJobInfo().apply { label = printJobName; state = PrintJobInfo.STATE_QUEUED }
        return ReflectionHelpers.callConstructor(PrintJob::class.java, ClassParameter.from(PrintJobInfo::class.java, info), ClassParameter.from(PrintManager::class.java, real))
    }

    companion object {
        // The spool files of this run's print jobs, oldest first.
        val spooled = mutableListOf<File>()

        @JvmStatic
        @Resetter
        fun reset() = spooled.clear()
    }
}
