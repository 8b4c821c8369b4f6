/*
 * Staff screen for linking QR check-in stickers to approved providers, producing printable sticker
 * sheets and, for founder users, reviewing a settlement report and closing possible no-shows.
 * Every server action goes through the local call helper, which shares one busy flag and one
 * message line, so only one request runs at a time and the buttons are disabled while it does.
 * Codes reach the batch list from the batch, single-map or reprint endpoints. preparePdf snapshots
 * that list and the chosen size, has makePdf lay them out on A4 pages, then prints, shares or
 * saves the file. stickerBitmap encodes each code into the check-in URL whose prefix the scanner
 * strips off again.
 */
package com.example.omcaremanagement

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.PrintManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun VisitManagementSection(founder: Boolean = true) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }; var providers by remember { mutableStateOf(listOf<JSONObject>()) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }; var code by remember { mutableStateOf("") }
    // printFile keeps the most recent PDF so the save-document launcher, whose result arrives
    // later, still knows which file to copy; a non-null reasonTarget opens the no-show dialog.
    var mapping by remember { mutableStateOf<JSONObject?>(null) }; var batch by remember { mutableStateOf(listOf<String>()) }; var stickerSizeMm by remember { mutableStateOf(60) }; var printFile by remember { mutableStateOf<File?>(null) }; var showPreview by remember { mutableStateOf(false) }; var events by remember { mutableStateOf(listOf<JSONObject>()) }; var noShows by remember { mutableStateOf(listOf<JSONObject>()) }; var reasonTarget by remember { mutableStateOf<JSONObject?>(null) }; var reason by remember { mutableStateOf("") }
    // busy is reset before done runs, so a done callback can start a further call, and the
    // single-QR button relies on this to chain its batch and assign requests. message shows the
    // server's "message" on a 2xx status and its "error" otherwise, even when ok is false.
    var busy by remember { mutableStateOf(false) }; var message by remember { mutableStateOf("") }
    // Only one request at a time; "done" runs only when the server answers ok=true
    fun call(method:String,path:String,body:JSONObject?=null,done:(JSONObject)->Unit={}){ if(busy)return; busy=true; managementAuthenticatedJson(context,method,"/visit-qr$path",body){code,json-> busy=false; message=json.optString(if(code in 200..299)"message" else "error"); if(json.optBoolean("ok")) done(json)} }
    // The query is URL-encoded, so an empty search still sends q= and shows whatever the server
    // returns; a missing providers array clears the list instead of throwing.
    fun search(){ call("GET","/providers?q=${URLEncoder.encode(q,"UTF-8")}"){json->val a=json.optJSONArray("providers"); providers=if(a==null)emptyList() else List(a.length(),{a.getJSONObject(it)})} }
    // Passing snapshot.size as the count makes makePdf keep every code in the snapshot.
    fun makeStickerPdf(snapshot:List<String>, millimeters:Int): File = makePdf(context, snapshot, snapshot.size, millimeters)
    // A cancelled scan gives null contents and changes nothing. Removing the check-in URL prefix
    // makes a full sticker URL and a bare code end up as the same code; the old mapping is cleared
    // first so a stale lookup is not shown if this one fails.
    val scan=rememberLauncherForActivityResult(ScanContract()){result-> result.contents?.let{raw-> code=raw.removePrefix("https://carewell.example/check-in?code="); mapping=null; call("GET","/lookup?code=${URLEncoder.encode(code,"UTF-8")}"){mapping=it.getJSONObject("sticker")}} }
    // A null uri means the save dialog was cancelled, so nothing is written. The copy runs on the
    // IO dispatcher and only the message update returns to the main thread.
    val exportPdf=rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")){uri-> printFile?.let{file-> if(uri!=null) scope.launch(Dispatchers.IO){ context.contentResolver.openOutputStream(uri)?.use{out->file.inputStream().use{stream->stream.copyTo(out)}}; withContext(Dispatchers.Main){message="Print PDF saved • verify 100% / actual-size scale before printing"} } } }
    // Returns at once when busy or when the batch is empty. The batch and size are copied before
    // launching so a size chip or new batch tapped later cannot change a sheet mid-build. Print
    // uses A4 with no margins; share grants the chosen app read access to the FileProvider URI
    // through the clip data and the flag; the default opens the save dialog, whose result copies
    // printFile. Any exception becomes a retry message, and finally clears busy in every case.
    fun preparePdf(openSystemPrint:Boolean=false, sharePdf:Boolean=false){ if(busy||batch.isEmpty())return; busy=true; val snapshot=batch.toList(); val millimeters=stickerSizeMm; scope.launch{ try{val file=withContext(Dispatchers.IO){makeStickerPdf(snapshot,millimeters)}; printFile=file; when{openSystemPrint->(context.getSystemService(Context.PRINT_SERVICE) as PrintManager).print("Carewell QR stickers",OmcareStickerPrintAdapter(context,file), PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()); sharePdf->{val uri=FileProvider.getUriForFile(context,context.packageName+".staff.evidence",file); val intent=Intent(Intent.ACTION_SEND).apply{type="application/pdf"; putExtra(Intent.EXTRA_STREAM,uri); putExtra(Intent.EXTRA_TEXT,"Carewell QR sticker sheet • two copies per ID. Print at actual size / 100%."); clipData=ClipData.newUri(context.contentResolver,"Carewell QR PDF",uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)}; context.startActivity(Intent.createChooser(intent,"Share sticker PDF • choose WhatsApp"))}; else->exportPdf.launch("Carewell-QR-Stickers.pdf")}} catch(e:Exception){message="Unable to prepare stickers. Retry."}finally{busy=false} } }
    // Runs once when the section first enters composition, loading providers for the empty query.
    LaunchedEffect(Unit){search()}
    Column(Modifier.fillMaxWidth(), verticalArrangement=Arrangement.spacedBy(10.dp)) {
        Text("QR STICKERS & VISIT RECORDS", style=MaterialTheme.typography.titleLarge)
        Text("Choose the approved provider, scan an unused sticker, then confirm assignment. Patients cannot assign stickers.")
        OutlinedTextField(q,{q=it},Modifier.fillMaxWidth(),label={Text("Search approved provider")})
        Button({search()},enabled=!busy){Text("SEARCH PROVIDER")}
        // Tapping a provider only selects it locally; nothing is sent until a map or assign button
        // is pressed.
        providers.forEach{ provider-> OutlinedButton({selected=provider},Modifier.fillMaxWidth()){Text("${provider.optString("name")} · ${provider.optString("city")} · ${provider.optString("role")} · ${provider.optString("public_id")}")} }
        selected?.let{Text("Assign to: ${it.optString("name")} · ${it.optString("city")}")}
        Button({scan.launch(ScanOptions().setCaptureActivity(PortraitQrCaptureActivity::class.java).setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("Scan Carewell sticker").setOrientationLocked(true))},enabled=!busy){Text("SCAN UNUSED STICKER")}
        if(code.isNotBlank()) Text("Sticker: ${code.takeLast(8)}")
        // Disabled is checked first, so an inactive sticker reads as disabled even when it has a
        // provider; only an active sticker with a null provider_user_id counts as unused.
        mapping?.let{m-> Text(if(!m.optBoolean("active")) "DISABLED STICKER" else if(m.isNull("provider_user_id")) "Unused sticker • ready to map" else "Already mapped: ${m.optString("provider_name")} • ${m.optString("public_id")} • ${m.optString("provider_role")}")} 
        // Two chained requests: a batch of one new code, then assignment of that code to the
        // selected provider's id. The preview opens only when both return ok; if the assignment
        // fails, code still holds the new code.
        Button({selected?.let{p->call("POST","/batch",JSONObject().put("count",1)){val c=it.getJSONArray("codes").getString(0); code=c; call("POST","/assign",JSONObject().put("code",c).put("providerUserId",p.getString("id"))){batch=listOf(c); showPreview=true; message="QR mapped to ${p.optString("name")}"}}}},enabled=!busy&&selected!=null){Text("MAP NEW SINGLE QR ID NOW")}
        // On success code is cleared, which hides the sticker line and disables the disable button
        // until another scan.
        Button({selected?.let{p->call("POST","/assign",JSONObject().put("code",code).put("providerUserId",p.getString("id"))){code=""}}},enabled=!busy&&selected!=null&&code.isNotBlank()){Text("CONFIRM ASSIGNMENT")}
        HorizontalDivider(); Text("One batch: 50 unique QR IDs • 2 identical stickers per ID • 100 stickers total")
        // A new size affects only the next PDF, since preparePdf reads stickerSizeMm when it is
        // called.
        Row { listOf(40,50,60).forEach{size-> FilterChip(stickerSizeMm==size,{stickerSizeMm=size},{Text("$size mm")}) } }
        // Replaces whatever batch was shown with the returned codes and opens the preview.
        Button({call("POST","/batch",JSONObject().put("count",50)){val a=it.getJSONArray("codes"); batch=List(a.length(),{a.getString(it)}); showPreview=true}},enabled=!busy){Text("CREATE NEW BATCH OF 50 UNIQUE QR IDs")}
        // Loads previously issued codes into the batch, replacing the current one, and opens the
        // preview.
        OutlinedButton({call("GET","/stickers"){val a=it.getJSONArray("codes"); batch=List(a.length(),{a.getString(it)}); showPreview=true}},enabled=!busy){Text("REPRINT EXISTING STICKERS")}
        if(batch.isNotEmpty()){ Button({preparePdf()},enabled=!busy){Text("SAVE PRINTABLE PDF")}; Button({preparePdf(true)},enabled=!busy){Text("PRINT BY NETWORK PRINTER")}; Button({preparePdf(sharePdf=true)},enabled=!busy){Text("SHARE STICKER SHEET")}; Text("Print at actual size / 100%, without scaling. Select 40, 50 or 60 mm to match your sticker sheet.") }
        // Disable sends the last scanned or mapped code. The report replaces both lists, and a
        // missing array becomes an empty list.
        if(founder){ OutlinedButton({call("POST","/disable",JSONObject().put("code",code))},enabled=!busy&&code.isNotBlank()){Text("DISABLE THIS STICKER")}; OutlinedButton({call("GET","/report"){json->val a=json.optJSONArray("events"); events=if(a==null)emptyList() else List(a.length(),{a.getJSONObject(it)}); val n=json.optJSONArray("noShowCandidates"); noShows=if(n==null)emptyList() else List(n.length(),{n.getJSONObject(it)})}},enabled=!busy){Text("REFRESH SETTLEMENT REPORT")}
            events.forEach{Text("${it.optString("patient_name")} → ${it.optString("provider_name")}\n${it.optString("event_type")} · INR ${it.optString("amount")} · streak ${it.optInt("streak")}\nBooking ${it.optString("booking_status")} · reviews ${it.optInt("review_count")}\nCollected INR ${it.optString("collected_amount")} / ${it.optString("amount")} · shares: provider ${it.optString("provider_share")}, Carewell ${it.optString("omcare_share")}\n${it.optString("created_at")}")}
            // Opens the reason dialog for that booking, starting each time with an empty reason.
            noShows.forEach{booking->OutlinedButton({reasonTarget=booking;reason=""}){Text("REVIEW POSSIBLE NO-SHOW: ${booking.optString("patient_name")} · ${booking.optString("requested_for")}")}}
            Text("Collected penalty shares are recorded for manual provider settlement; this report does not transfer money automatically.") }
        if(busy) CircularProgressIndicator(); if(message.isNotBlank()) Text(message) }
    // The title counts distinct codes with two stickers each, so 50 codes read 50 IDs • 100
    // stickers, matching makePdf, which prints each distinct code twice. The confirm button goes
    // straight to the print path.
    if(showPreview){ val ids=batch.distinct(); AlertDialog({showPreview=false},{TextButton({preparePdf(true)},enabled=!busy){Text("PRINT/SAVE A4 SHEET")}},dismissButton={TextButton({showPreview=false}){Text("CANCEL")}},title={Text("${ids.size} IDs • ${ids.size*2} stickers")},text={Column(Modifier.heightIn(max=480.dp).verticalScroll(rememberScrollState())){batch.forEach{visitCode->Image(stickerBitmap(visitCode).asImageBitmap(),"QR sticker",Modifier.size(200.dp)); Text("ID: ${visitCode.takeLast(12)} • 2 identical copies")}}}) }
    // The record button stays disabled until the trimmed reason has at least 10 characters; the
    // dialog closes only when the server answers ok, so after a failure the typed reason is kept
    // for another try.
    reasonTarget?.let{ target ->
        AlertDialog({reasonTarget=null},{TextButton({call("POST","/no-show",JSONObject().put("domain",target.optString("domain")).put("bookingId",target.optString("id")).put("reason",reason)){reasonTarget=null}},enabled=!busy&&reason.trim().length>=10){Text("CLOSE + RECORD")}},dismissButton={TextButton({reasonTarget=null}){Text("LEAVE OPEN")}},title={Text("REVIEW POSSIBLE NO-SHOW")},text={Column{Text("Speak to both parties and review the appointment. Missing QR alone is not proof of no-show."); OutlinedTextField(reason,{reason=it},label={Text("No-show / closure reason")})}})
    }
}

/**
 * The A4 sheet of QR stickers for the first count IDs, each printed twice, at 40, 50 or 60 mm; the PDF is
 * written to the cache folder qr-stickers/ that the FileProvider shares.
 */
fun makePdf(context: Context, stickers: List<String>, count: Int, millimeters: Int = 60): File { val snapshot=stickers.take(count)
    // A random UUID in the file name keeps each run from overwriting an earlier sheet, and mkdirs
    // makes sure the folder exists. If the logo decodes to null, drawing skips it.
    val directory=File(context.cacheDir,"qr-stickers").apply{mkdirs()}; val output=File(directory,"Carewell-QR-${java.util.UUID.randomUUID()}.pdf"); val document=PdfDocument(); val paint=android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG); val logo=android.graphics.BitmapFactory.decodeResource(context.resources,R.drawable.omcare_qr_logo)
    // Sticker size in PDF points (72 per inch); A4 page with a 20pt border
    val cell=(millimeters*72.0/25.4).toInt(); val cols=555/cell; val rows=802/cell
    // Every ID is printed twice
    try { val oneSheet=snapshot.distinct().flatMap{listOf(it,it)}; oneSheet.chunked(cols*rows).forEachIndexed{page,codes->
        val info=PdfDocument.PageInfo.Builder(595,842,page+1).create(); val pdfPage=document.startPage(info)
        // Stickers fill row by row: with 3 columns, index 5 lands in column 2, row 1, so with a
        // 170 pt cell its top-left corner is at (360, 190).
        codes.forEachIndexed{index,visitCode->
            val x=20+(index%cols)*cell; val y=20+(index/cols)*cell
            // A light grey outline marks each cell's edge; the style is set back to fill for the
            // images and text after it.
            paint.color=android.graphics.Color.LTGRAY; paint.style=android.graphics.Paint.Style.STROKE; pdfPage.canvas.drawRect(x.toFloat(),y.toFloat(),(x+cell).toFloat(),(y+cell).toFloat(),paint); paint.style=android.graphics.Paint.Style.FILL
            // The logo is 18% of the cell, held between 24 and 32 pt: 30 pt at 60 mm, raised from
            // 20 to 24 at 40 mm. It is centred 4 pt below the cell top.
            val logoSize=(cell*.18f).toInt().coerceIn(24,32); if(logo!=null){val left=x+(cell-logoSize)/2; pdfPage.canvas.drawBitmap(logo,null,android.graphics.Rect(left,y+4,left+logoSize,y+4+logoSize),paint)}
            // Text size starts at 18 and is scaled by target width over measured width, so the
            // brand line spans the cell less 8 pt on each side at any cell size. Its baseline sits
            // 14 pt below the logo.
            paint.color=android.graphics.Color.rgb(0,106,60); paint.isFakeBoldText=true; val brand="carewell.example"; paint.textSize=18f; paint.textSize*=((cell-16)/paint.measureText(brand)); pdfPage.canvas.drawText(brand,x+(cell-paint.measureText(brand))/2f,y+4+logoSize+14f,paint); paint.isFakeBoldText=false
            // The QR starts 19 pt under the logo and leaves 24 pt at the bottom for the two text
            // lines: at 60 mm qrTop is 53 and qrSize 93 pt, at 40 mm 47 and 42 pt.
            val qrTop=23+logoSize; val qrSize=cell-qrTop-24; val qrLeft=x+(cell-qrSize)/2
            // The 600 px bitmap is scaled down into that square.
            pdfPage.canvas.drawBitmap(stickerBitmap(visitCode),null,android.graphics.Rect(qrLeft,y+qrTop,qrLeft+qrSize,y+qrTop+qrSize),paint); paint.color=android.graphics.Color.BLACK; paint.textSize=8f
            // Only the last 12 characters of the code are printed, as in the preview dialog.
            pdfPage.canvas.drawText("ID: ${visitCode.takeLast(12)}",x+8f,y+cell-14f,paint)
            pdfPage.canvas.drawText("Scan from your booking",x+8f,y+cell-4f,paint)
        }
        // Each page must be finished before the next startPage. The document is written only after
        // all pages, and finally closes it even when writing throws.
        document.finishPage(pdfPage)
    }; output.outputStream().use{document.writeTo(it)} } finally { document.close() }; return output }

/**
 * Builds the check-in URL for the code and renders it as a 600 by 600 black-and-white QR image.
 */
private fun stickerBitmap(code:String):Bitmap{
    val url="https://carewell.example/check-in?code=$code"
    val pixels=600
    // Asks for a quiet zone of 4 modules and medium error correction.
    val matrix=MultiFormatWriter().encode(url,BarcodeFormat.QR_CODE,pixels,pixels,mapOf(EncodeHintType.MARGIN to 4,EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
    // Fills the array row by row: index % 600 is the column and index / 600 the row, matching
    // BitMatrix get(x, y) and the layout createBitmap expects. Set modules become opaque black,
    // the rest opaque white.
    val values=IntArray(pixels*pixels){index->if(matrix[index%pixels,index/pixels]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()}
    return Bitmap.createBitmap(values,pixels,pixels,Bitmap.Config.ARGB_8888)
}
