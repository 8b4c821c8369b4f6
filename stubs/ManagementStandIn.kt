// Stand-in for the OmCare management back end (the API of ../shared/API.md), for runs and tests on this
// machine: an in-memory server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1. It is not the
// real service; its state is seeded with a few records and every answer is computed from that state.
package com.example.omcaremanagement.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class ManagementStandIn(private val token: String, port: Int = 0) {
    class Answer(val code: Int, val type: String, val bytes: ByteArray)
    class Expense(val id: String, val requestId: String, val date: LocalDate, val amount: BigDecimal, val details: String, val receipt: ByteArray, var managerApproved: Boolean = false)
    class Upload(val size: Long, val chunks: MutableMap<Int, ByteArray> = sortedMapOf(), var state: String = "UPLOADING", var error: String = "", var video: ByteArray = ByteArray(0))

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val today: LocalDate get() = LocalDate.now(ZoneId.of("Asia/Kolkata"))

    // When set, the next request is processed and its answer replaced by a 504 (a lost answer).
    @Volatile var loseNextAnswer = false
    // When set, the next request waits this long before it is processed (a slow network).
    @Volatile var holdNextAnswerMillis = 0L
    // What the server received, for the checks of a run or a test.
    val requests = mutableListOf<String>()
    val bodies = mutableListOf<JSONObject>()
    val otps = mutableMapOf<String, String>()
    val pendingProfileChanges = mutableListOf<JSONObject>()
    var photo = ByteArray(0)

    val profiles = mutableMapOf<String, MutableList<JSONObject>>()
    val staff = mutableListOf<JSONObject>()
    val staffDetails = mutableMapOf<String, JSONObject>()
    val documentBytes = mutableMapOf<String, ByteArray>()
    val me = JSONObject().put("displayName", "Anita Rao").put("designation", "Operations Manager").put("addressLine1", "12 MG Road")
        .put("addressLine2", JSONObject.NULL).put("city", "Kochi").put("state", "Kerala").put("postalCode", "682001")
        .put("mobile", "9876500000").put("email", "anita@omcare.example")
    val expenses = mutableListOf<Expense>()
    val providers = mutableListOf<JSONObject>()
    val stickers = linkedMapOf<String, JSONObject>()
    val events = mutableListOf<JSONObject>()
    val noShows = mutableListOf<JSONObject>()
    val uploads = mutableMapOf<String, Upload>()
    private val verifiedEmails = mutableMapOf<String, String>()
    private var sequence = 100

    init { seed() }

    fun start(): ManagementStandIn {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        holdNextAnswerMillis.takeIf { it > 0 }?.let { holdNextAnswerMillis = 0; Thread.sleep(it) }
        val result = synchronized(this) {
            requests += "$method ${exchange.requestURI}"
            val path = exchange.requestURI.rawPath.trimEnd('/')
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            if (path.startsWith("/media/ads/")) media(path)
            else if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") fail(401, "Login required")
            else try {
                val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
                val json = if (type.startsWith("application/json") && body.isNotEmpty()) JSONObject(String(body)) else JSONObject()
                bodies += json
                route(method, path.split("/").drop(1), query, json, body, type, exchange.requestHeaders.getFirst("X-Upload-Metadata"))
            } catch (e: Exception) {
                fail(400, e.message ?: "Bad request")
            }.let { if (loseNextAnswer) { loseNextAnswer = false; fail(504, "Gateway timeout. Retry.") } else it }
        }
        exchange.responseHeaders.add("Content-Type", result.type)
        exchange.sendResponseHeaders(result.code, if (result.bytes.isEmpty()) -1 else result.bytes.size.toLong())
        exchange.responseBody.use { it.write(result.bytes) }
    }

    private fun ok(json: JSONObject = JSONObject()) = Answer(200, "application/json", json.put("ok", true).toString().toByteArray())
    private fun fail(code: Int, error: String) = Answer(code, "application/json", JSONObject().put("ok", false).put("error", error).toString().toByteArray())
    private fun notFound(): Answer = fail(404, "Not found")
    private fun require(condition: Boolean, error: String) { if (!condition) throw IllegalArgumentException(error) }
    private fun reasonOf(json: JSONObject, key: String = "reason") = json.optString(key).trim().also { require(it.length in 3..1000, "Enter a reason (3–1000 characters).") }

    private fun route(method: String, s: List<String>, q: Map<String, String>, json: JSONObject, raw: ByteArray, type: String, metadata: String?): Answer =
        when (s.firstOrNull()) {
            "staff-review" -> if (s.getOrNull(1) == "staff") staffReview(method, s.drop(2), json) else profileReview(method, s.drop(1), json)
            "profile" -> if (s.getOrNull(1) == "me") own(method, s.drop(2), q, json, raw, type, metadata) else notFound()
            "visit-qr" -> visitQr(method, s.getOrNull(1), q, json)
            "founder" -> if (s.getOrNull(1) == "in-app-ads" && s.getOrNull(2) == "video") video(method, s.drop(3), json) else notFound()
            else -> notFound()
        }

    // Profile review of patients, hospitals, doctors and labs.
    private fun profileReview(method: String, s: List<String>, json: JSONObject): Answer {
        val module = s.getOrNull(0) ?: return notFound()
        val list = profiles[module] ?: return notFound()
        if (s.size == 1) return ok(JSONObject().put(module, JSONArray(list.map { p -> JSONObject(p, p.keys().asSequence().filter { it !in setOf("personal", "sensitive", "pendingChanges") }.toList().toTypedArray()) })))
        val p = list.firstOrNull { it.optString("id") == s[1] } ?: return fail(404, "Profile not found")
        val personal = p.getJSONObject("personal")
        return when (s.getOrNull(2)) {
            "profile" -> ok(JSONObject().put("personal", personal).put("sensitive", p.getJSONObject("sensitive")).put("pendingChanges", p.getJSONArray("pendingChanges")))
            "document" -> {
                val file = personal.optString(s.getOrNull(3) ?: "")
                val bytes = documentBytes[file] ?: return fail(404, "Document not supplied")
                ok(JSONObject().put("dataUrl", "data:${if (file.endsWith(".pdf")) "application/pdf" else "image/png"};base64," + Base64.getEncoder().encodeToString(bytes)))
            }
            "approve", "reject", "suspend", "reactivate" -> {
                require(method == "POST", "Use POST")
                val action = s[2]
                reasonOf(json)
                val status = mapOf("approve" to "APPROVED", "reject" to "REJECTED", "suspend" to "SUSPENDED", "reactivate" to "ACTIVE").getValue(action)
                if (p.optString("verificationStatus", p.optString("userStatus")) == status) return fail(409, "Profile is already $status")
                p.put("verificationStatus", status).put("userStatus", if (status == "APPROVED" || status == "ACTIVE") "ACTIVE" else status)
                ok(JSONObject().put("message", "Profile ${status.lowercase()}"))
            }
            "return" -> {
                val section = json.optString("section")
                require(section in setOf("basic", "office", "documents", "finance"), "Unknown section")
                p.getJSONArray("pendingChanges").put(JSONObject().put("returned", section).put("reason", reasonOf(json)))
                p.put("verificationStatus", "INCOMPLETE")
                ok(JSONObject().put("message", "Section $section returned for changes"))
            }
            "edit" -> {
                val reason = reasonOf(json)
                val fields = json.optJSONObject("fields") ?: JSONObject()
                val forbidden = fields.keys().asSequence().filter { it == "id" || it.endsWith("Id") }.toList()
                require(forbidden.isEmpty(), "Account IDs are forbidden: $forbidden")
                fields.keys().forEach { personal.put(it, fields.get(it)) }
                p.getJSONArray("pendingChanges").put(JSONObject().put("edited", fields).put("reason", reason))
                ok(JSONObject().put("message", "Profile edited (${fields.length()} fields)"))
            }
            else -> notFound()
        }
    }

    // Staff members and their documents.
    private fun staffReview(method: String, s: List<String>, json: JSONObject): Answer {
        if (s.isEmpty()) return ok(JSONObject().put("staff", JSONArray(staff)))
        val row = staff.firstOrNull { it.optString("userId") == s[0] } ?: return fail(404, "Staff member not found")
        val detail = staffDetails.getValue(s[0])
        val documents = detail.getJSONArray("documents")
        return when (s.getOrNull(1)) {
            null -> ok(detail)
            "profile" -> {
                require(method == "PATCH", "Use PATCH")
                val data = json.optJSONObject("profile_data") ?: JSONObject()
                val editable = detail.getJSONArray("editableFields").let { a -> List(a.length()) { a.getString(it) } }
                val refused = data.keys().asSequence().filter { it !in editable }.toList()
                require(refused.isEmpty(), "Not editable: ${refused.joinToString()}")
                data.keys().forEach { detail.getJSONObject("profile").put(it, data.get(it)) }
                data.optString("full_name").takeIf { it.isNotBlank() }?.let { row.put("fullName", it) }
                ok(JSONObject().put("message", "Profile updated"))
            }
            "approve", "reject" -> {
                val status = if (s[1] == "approve") "APPROVED" else "REJECTED"
                row.put("status", status); detail.getJSONObject("profile").put("status", status)
                ok(JSONObject().put("message", "Staff member ${status.lowercase()}."))
            }
            "document-request" -> {
                val type = json.optString("document_type", json.optString("documentType")).trim()
                require(type.length >= 2, "Name the document")
                detail.getJSONArray("documentRequests").put(JSONObject().put("document_type", type).put("reason", reasonOf(json)).put("status", "OPEN"))
                ok(JSONObject().put("message", "Document requested"))
            }
            "documents" -> {
                val doc = (0 until documents.length()).map { documents.getJSONObject(it) }.firstOrNull { it.optString("id") == s.getOrNull(2) }
                    ?: return fail(404, "Document not found")
                when (s.getOrNull(3)) {
                    "view" -> Answer(200, doc.getString("mime_type"), documentBytes.getValue(doc.getString("id")))
                    "ai-review" -> ok(JSONObject(doc, arrayOf("aiLabel", "aiReasons", "aiExpiryDate")))
                    "approve", "reject" -> {
                        val notes = reasonOf(json, "review_notes")
                        doc.put("review_status", if (s[3] == "approve") "APPROVED" else "REJECTED").put("review_notes", notes)
                        ok(JSONObject().put("message", "Document ${doc.getString("review_status").lowercase()}"))
                    }
                    "request", "request-reupload" -> {
                        doc.put("review_status", "REUPLOAD_REQUESTED")
                        detail.getJSONArray("documentRequests").put(JSONObject().put("document_type", doc.getString("document_type")).put("reason", reasonOf(json)).put("status", "OPEN"))
                        ok(JSONObject().put("message", "Re-upload requested"))
                    }
                    else -> notFound()
                }
            }
            else -> notFound()
        }
    }

    // The signed-in staff member: profile, email change, photo, expenses and their history.
    private fun own(method: String, s: List<String>, q: Map<String, String>, json: JSONObject, raw: ByteArray, type: String, metadata: String?): Answer = when (s.getOrNull(0)) {
        null -> if (method == "PATCH") {
            val email = json.optString("email", "")
            if (json.has("email")) require(verifiedEmails[json.optString("emailVerificationToken")] == email, "Verify the new email first")
            pendingProfileChanges += json
            ok(JSONObject().put("message", "Changes sent for approval"))
        } else ok(JSONObject().put("profile", me))
        "email-change" -> {
            val email = json.optString("email").trim()
            require(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email), "Enter a valid email")
            if (s.getOrNull(1) == "request") {
                val otp = (100000..999999).random().toString()
                otps[email] = otp
                println("[stand-in] email OTP for $email: $otp")
                ok(JSONObject().put("message", "OTP sent"))
            } else {
                require(otps[email] != null && otps[email] == json.optString("otp").trim(), "Invalid OTP")
                val proof = UUID.randomUUID().toString()
                verifiedEmails[proof] = email
                ok(JSONObject().put("verificationToken", proof))
            }
        }
        "photo" -> { requireImage(raw, type); photo = raw; ok(JSONObject().put("message", "Photo sent for approval")) }
        "expenses" -> expensesOf(method, s.drop(1), q, raw, type, metadata)
        "expense-history" -> history(s.getOrNull(1), q)
        else -> notFound()
    }

    private fun requireImage(raw: ByteArray, type: String) {
        require(type in setOf("image/jpeg", "image/png", "image/webp"), "Upload a JPEG, PNG or WEBP image")
        require(raw.isNotEmpty() && raw.size <= 10 * 1024 * 1024, "Image must be 1 byte to 10 MB")
    }

    private fun expenseJson(e: Expense) = JSONObject().put("id", e.id).put("amount", e.amount.toPlainString()).put("date", e.date.toString())
        .put("details", e.details).put("manager_approved_at", if (e.managerApproved) "${e.date}T18:00:00+05:30" else JSONObject.NULL).put("final_state", "PENDING")

    private fun page(rows: List<Expense>, cursor: String?): JSONObject {
        val from = cursor?.toIntOrNull() ?: 0
        val next = if (from + PAGE < rows.size) (from + PAGE).toString() else JSONObject.NULL
        return JSONObject().put("expenses", JSONArray(rows.drop(from).take(PAGE).map(::expenseJson))).put("nextCursor", next)
            .put("summary", JSONObject().put("count", rows.size).put("total", rows.fold(BigDecimal.ZERO) { t, e -> t + e.amount }.setScale(2).toPlainString()))
    }

    private fun expensesOf(method: String, s: List<String>, q: Map<String, String>, raw: ByteArray, type: String, metadata: String?): Answer {
        if (s.isNotEmpty()) return expenses.firstOrNull { it.id == s[0] && s.getOrNull(1) == "receipt" }?.let { Answer(200, "image/png", it.receipt) } ?: fail(404, "Receipt not found")
        if (method == "GET") {
            val date = q["date"]?.let(LocalDate::parse) ?: today
            return ok(page(expenses.filter { it.date == date }.reversed(), q["cursor"]).put("serverDate", date.toString()))
        }
        requireImage(raw, type)
        val meta = JSONObject(String(Base64.getDecoder().decode(metadata ?: throw IllegalArgumentException("Expense details missing"))))
        val requestId = meta.optString("requestId")
        require(requestId.isNotBlank(), "Request id missing")
        expenses.firstOrNull { it.requestId == requestId }?.let { return ok(JSONObject().put("id", it.id).put("message", "Expense already recorded")) }
        val amount = meta.optString("amount").toBigDecimalOrNull()
        require(amount != null && amount.signum() > 0 && amount <= BigDecimal(1_000_000) && amount.scale() <= 2, "Invalid amount")
        require(meta.optString("details").trim().length >= 2, "Add details")
        val date = meta.optString("date").takeIf { it.isNotBlank() }?.let(LocalDate::parse) ?: today
        val expense = Expense("exp-${++sequence}", requestId, date, amount!!, meta.optString("details").trim(), raw)
        expenses += expense
        return ok(JSONObject().put("id", expense.id).put("message", "Expense recorded"))
    }

    private fun periodStart(date: LocalDate, period: String): LocalDate = when (period) {
        "week" -> date.with(DayOfWeek.MONDAY)
        "month" -> date.withDayOfMonth(1)
        else -> date
    }

    private fun periodEnd(start: LocalDate, period: String): LocalDate = when (period) {
        "week" -> start.plusDays(6)
        "month" -> start.plusMonths(1).minusDays(1)
        else -> start
    }

    private fun history(sub: String?, q: Map<String, String>): Answer {
        val period = q["period"].takeIf { it in setOf("day", "week", "month") } ?: throw IllegalArgumentException("Unknown period")
        if (sub == "entries") {
            val start = LocalDate.parse(q["start"])
            val rows = expenses.filter { it.date in start..periodEnd(start, period) }.sortedByDescending { it.date }
            val json = page(rows, q["cursor"])
            return ok(json.put("rows", json.remove("expenses")))
        }
        val before = q["before"]?.let(LocalDate::parse)
        val starts = expenses.map { periodStart(it.date, period) }.distinct().sortedDescending().filter { before == null || it < before }
        val rows = starts.take(PAGE).map { start ->
            val end = periodEnd(start, period)
            val inside = expenses.filter { it.date in start..end }
            JSONObject().put("start", start.toString()).put("end", end.toString()).put("count", inside.size)
                .put("total", inside.fold(BigDecimal.ZERO) { t, e -> t + e.amount }.setScale(2).toPlainString()).put("closed", end < today)
        }
        return ok(JSONObject().put("rows", JSONArray(rows)).put("nextBefore", if (starts.size > PAGE) rows.last().getString("start") else JSONObject.NULL))
    }

    // Visit QR stickers, the settlement report and no-show closures.
    private fun visitQr(method: String, action: String?, q: Map<String, String>, json: JSONObject): Answer = when (action) {
        "providers" -> {
            val term = q["q"].orEmpty().trim()
            ok(JSONObject().put("providers", JSONArray(providers.filter { p -> term.isEmpty() || listOf("name", "city", "public_id").any { p.optString(it).contains(term, true) } })))
        }
        "lookup" -> stickers[q["code"].orEmpty()]?.let { ok(JSONObject().put("sticker", it)) } ?: fail(404, "Unknown sticker")
        "batch" -> {
            val count = json.optInt("count")
            require(count in 1..50, "A batch holds 1 to 50 QR IDs")
            val codes = List(count) { newCode() }
            codes.forEach { stickers[it] = JSONObject().put("code", it).put("active", true).put("provider_user_id", JSONObject.NULL) }
            ok(JSONObject().put("codes", JSONArray(codes)).put("message", "$count new QR IDs"))
        }
        "stickers" -> ok(JSONObject().put("codes", JSONArray(stickers.values.filter { it.optBoolean("active") }.map { it.getString("code") })))
        "assign" -> {
            val sticker = stickers[json.optString("code")] ?: return fail(404, "Unknown sticker")
            val provider = providers.firstOrNull { it.optString("id") == json.optString("providerUserId") } ?: return fail(404, "Unknown provider")
            when {
                !sticker.optBoolean("active") -> fail(409, "Sticker is disabled")
                !sticker.isNull("provider_user_id") -> fail(409, "Sticker already mapped to ${sticker.optString("provider_name")}")
                else -> {
                    sticker.put("provider_user_id", provider.getString("id")).put("provider_name", provider.getString("name"))
                        .put("public_id", provider.getString("public_id")).put("provider_role", provider.getString("role"))
                    ok(JSONObject().put("message", "Sticker assigned to ${provider.getString("name")}"))
                }
            }
        }
        "disable" -> stickers[json.optString("code")]?.let { it.put("active", false); ok(JSONObject().put("message", "Sticker disabled")) } ?: fail(404, "Unknown sticker")
        "report" -> ok(JSONObject().put("events", JSONArray(events)).put("noShowCandidates", JSONArray(noShows)))
        "no-show" -> {
            val booking = noShows.firstOrNull { it.optString("domain") == json.optString("domain") && it.optString("id") == json.optString("bookingId") }
                ?: return fail(404, "Booking not found")
            require(json.optString("reason").trim().length >= 10, "Give a reason of at least 10 characters")
            noShows -= booking
            events += JSONObject().put("patient_name", booking.getString("patient_name")).put("provider_name", booking.getString("provider_name"))
                .put("event_type", "NO_SHOW_CLOSED").put("amount", "0.00").put("streak", 0).put("booking_status", "NO_SHOW").put("review_count", 0)
                .put("collected_amount", "0.00").put("provider_share", "0.00").put("omcare_share", "0.00").put("created_at", today.toString())
            ok(JSONObject().put("message", "No-show recorded"))
        }
        else -> notFound()
    }

    private fun newCode(): String {
        var code: String
        do code = "OMV-" + UUID.randomUUID().toString().replace("-", "").take(12).uppercase() while (code in stickers)
        return code
    }

    // Founder in-app ad videos: chunked upload, put together in index order, READY only for an MP4.
    private fun video(method: String, s: List<String>, json: JSONObject): Answer {
        if (s.firstOrNull() == "start") {
            val id = "vid-${++sequence}"
            uploads[id] = Upload(json.optLong("size"))
            return ok(JSONObject().put("uploadId", id))
        }
        val upload = uploads[s.firstOrNull()] ?: return fail(404, "Unknown upload")
        return when (s.getOrNull(1)) {
            "chunk" -> { upload.chunks[json.getInt("index")] = Base64.getDecoder().decode(json.getString("data")); ok() }
            "finish" -> {
                upload.video = upload.chunks.values.fold(ByteArray(0)) { all, chunk -> all + chunk }
                val isMp4 = upload.video.size >= 8 && String(upload.video, 4, 4, Charsets.ISO_8859_1) == "ftyp"
                when {
                    upload.video.size.toLong() != upload.size -> { upload.state = "FAILED"; upload.error = "Upload incomplete" }
                    !isMp4 -> { upload.state = "FAILED"; upload.error = "Unable to compress this video: not an MP4 file" }
                    else -> upload.state = "READY"
                }
                ok(JSONObject().put("state", "PROCESSING"))
            }
            "status" -> ok(JSONObject().put("state", upload.state).put("error", upload.error)
                .put("videoUrl", if (upload.state == "READY") "$baseUrl/media/ads/${s[0]}.mp4" else JSONObject.NULL))
            else -> notFound()
        }
    }

    private fun media(path: String): Answer =
        uploads[path.substringAfterLast("/").removeSuffix(".mp4")]?.takeIf { it.state == "READY" }?.let { Answer(200, "video/mp4", it.video) } ?: notFound()

    private fun seed() {
        val names = mapOf(
            "patients" to ("fullName" to listOf("Asha Patel", "Ravi Kumar", "Meena Das", "", "Suresh Iyer", "Farah Ali")),
            "hospitals" to ("hospitalName" to listOf("Sunrise Hospital", "Green Valley Clinic", "Metro Care", "", "Lakeside Hospital", "Hill View Hospital")),
            "doctors" to ("doctorName" to listOf("Dr. Nisha Rao", "Dr. Arjun Shah", "Dr. Leela Menon", "", "Dr. Vikram Joshi", "Dr. Sara Thomas")),
            "labs" to ("labName" to listOf("Precise Labs", "Accu Diagnostics", "City Pathology", "", "Zen Labs", "Care Labs")),
        )
        val statuses = listOf("UNDER_REVIEW" to "ACTIVE", "APPROVED" to "ACTIVE", "REJECTED" to "BLOCKED", null to "ACTIVE", "INCOMPLETE" to "PENDING", null to "PENDING")
        documentBytes["identity.png"] = png(0x2E7D32)
        documentBytes["permit.pdf"] = PDF
        names.forEach { (module, field) ->
            profiles[module] = field.second.mapIndexed { i, name ->
                val email = "${module.dropLast(1)}${i + 1}@omcare.example"
                JSONObject().put("id", "${module.take(3)}-${i + 1}").put("email", email).put(field.first, name)
                    .apply { statuses[i].first?.let { put("verificationStatus", it) } }.put("userStatus", statuses[i].second)
                    .put("personal", JSONObject().put("name", name.ifBlank { email }).put("email", email).put("phone", "98765${10000 + i}")
                        .put("address", "${i + 1} Park Street").put("city", "Kochi").put("country", "India").put("workPermitNumber", "WP-${1000 + i}")
                        .put("workPermitExpiry", "2027-0${i + 1}-15").put("identityPicture", "identity.png").put("workPermitPdf", if (i % 2 == 0) "permit.pdf" else ""))
                    .put("sensitive", JSONObject().put("iban", "IN00 OMCR 0000 ${1000 + i}").put("taxIdNumber", "ABCDE${1000 + i}F"))
                    .put("pendingChanges", JSONArray())
            }.toMutableList()
        }
        listOf(
            listOf("st-1", "OMS-0001", "Kavya Nair", "kavya@omcare.example", "9876500001", "Kochi", "UNDER_REVIEW"),
            listOf("st-2", "OMS-0002", "Rahul Verma", "rahul@omcare.example", "9876500002", "Pune", "APPROVED"),
            listOf("st-3", "OMS-0003", "Divya Shetty", "divya@omcare.example", "9876500003", "Mysuru", "REJECTED"),
            listOf("st-4", "OMS-0004", "Imran Khan", "imran@omcare.example", "", "", "UNDER_REVIEW"),
        ).forEachIndexed { i, row ->
            val (id, publicId, name, email, mobile) = row
            val address = row[5]; val status = row[6]
            staff += JSONObject().put("userId", id).put("publicId", publicId).put("fullName", name).put("email", email).put("mobile", mobile).put("address", address).put("status", status)
            val documents = JSONArray()
            if (i == 0) {
                documentBytes["doc-1"] = png(0x1565C0); documentBytes["doc-2"] = PDF; documentBytes["doc-3"] = png(0x6A1B9A)
                documents.put(document("doc-1", "IDENTITY_PHOTO", "kavya photo.png", "image/png", "OK", listOf("Face matches the ID", "Readable"), "2031-03-01"))
                documents.put(document("doc-2", "WORK_PERMIT", "permit/2026.pdf", "application/pdf", "EXPIRING SOON", listOf("Expires within 60 days"), today.plusDays(40).toString()))
                documents.put(document("doc-3", "NATIONAL_ID", "national-id.png", "image/png", "DOUBT", listOf("Name differs from the profile"), "null"))
                documentBytes["doc-4"] = png(0xC62828); documentBytes["doc-5"] = PDF
                documents.put(document("doc-4", "DRIVING_LICENCE", "licence.png", "image/png", "EXPIRED", listOf("Expired last year"), today.minusYears(1).toString()))
                documents.put(document("doc-5", "STAFF_CONTRACT", "contract.pdf", "application/pdf", "", listOf(), ""))
            }
            staffDetails[id] = JSONObject()
                .put("profile", JSONObject().put("user_id", id).put("full_name", name).put("email", email).put("mobile", mobile).put("address", address)
                    .put("designation", "Field Coordinator").put("date_of_birth", "1994-0${i + 1}-10").put("bank_account_number", "00012345${i}").put("aadhaar_key", "k-$id")
                    .put("status", status).put("notes", JSONObject.NULL))
                .put("editableFields", JSONArray(listOf("full_name", "mobile", "address", "designation")))
                .put("documents", documents).put("documentRequests", JSONArray())
        }
        listOf(0 to "125.50", 0 to "60.00", 0 to "18.00", 0 to "240.75", 0 to "35.00", 0 to "90.00", 1 to "300.00", 2 to "45.25", 3 to "80.00", 8 to "210.00", 16 to "99.99", 40 to "500.00").forEach { (daysAgo, amount) ->
            expenses += Expense("exp-${++sequence}", "seed-$sequence", today.minusDays(daysAgo.toLong()), BigDecimal(amount), "Seed expense $sequence", png(0xEF6C00), daysAgo > 2)
        }
        providers += JSONObject().put("id", "prov-1").put("name", "Dr. Anil Menon").put("city", "Kochi").put("role", "DOCTOR").put("public_id", "DOC-1001")
        providers += JSONObject().put("id", "prov-2").put("name", "City Care Hospital").put("city", "Pune").put("role", "HOSPITAL").put("public_id", "HOS-2001")
        providers += JSONObject().put("id", "prov-3").put("name", "Precise Labs").put("city", "Delhi").put("role", "LAB").put("public_id", "LAB-3001")
        stickers["OMV-UNUSED000001"] = JSONObject().put("code", "OMV-UNUSED000001").put("active", true).put("provider_user_id", JSONObject.NULL)
        stickers["OMV-MAPPED000002"] = JSONObject().put("code", "OMV-MAPPED000002").put("active", true).put("provider_user_id", "prov-1")
            .put("provider_name", "Dr. Anil Menon").put("public_id", "DOC-1001").put("provider_role", "DOCTOR")
        stickers["OMV-DISABLED0003"] = JSONObject().put("code", "OMV-DISABLED0003").put("active", false).put("provider_user_id", JSONObject.NULL)
        events += JSONObject().put("patient_name", "Asha Patel").put("provider_name", "Dr. Anil Menon").put("event_type", "VISIT_CONFIRMED").put("amount", "500.00")
            .put("streak", 3).put("booking_status", "COMPLETED").put("review_count", 1).put("collected_amount", "500.00").put("provider_share", "450.00")
            .put("omcare_share", "50.00").put("created_at", today.minusDays(1).toString())
        noShows += JSONObject().put("id", "bk-7").put("domain", "doctor").put("patient_name", "Ravi Kumar").put("provider_name", "Dr. Anil Menon").put("requested_for", today.minusDays(2).toString())
        noShows += JSONObject().put("id", "bk-9").put("domain", "lab").put("patient_name", "Meena Das").put("provider_name", "Precise Labs").put("requested_for", today.minusDays(3).toString())
    }

    private fun document(id: String, type: String, file: String, mime: String, label: String, reasons: List<String>, expiry: String) =
        JSONObject().put("id", id).put("document_type", type).put("original_file_name", file).put("mime_type", mime).put("review_status", "PENDING")
            .put("review_notes", JSONObject.NULL).put("aiLabel", label).put("aiReasons", JSONArray(reasons)).put("aiExpiryDate", expiry)

    companion object {
        const val PAGE = 5
        val PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".toByteArray()

        // A solid-colour PNG: the stand-in's documents, receipts and photos.
        fun png(rgb: Int, width: Int = 48, height: Int = 32): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, rgb)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
