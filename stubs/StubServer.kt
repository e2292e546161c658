// Stand-in for the merchant API server, for tests and local runs: okhttp's MockWebServer with a
// Dispatcher that answers the endpoints of data/MerchantApi.kt in the app's envelope from the
// in-memory Bank, plus the WebSocket live channel, the app release and its APK file.
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

// ── JSON helpers ──
fun j(vararg p: Pair<String, Any?>): JsonObject = JsonObject(p.filter { it.second != null }.associate { it.first to el(it.second) })
fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull; is JsonElement -> v; is String -> JsonPrimitive(v); is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(v.toString()); is Iterable<*> -> JsonArray(v.map(::el)); else -> JsonPrimitive(v.toString())
}
fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun JsonObject.l(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
fun JsonObject.b(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.obj(k: String) = this[k] as? JsonObject
fun JsonObject.arr(k: String) = (this[k] as? JsonArray)?.map { it.jsonObject }.orEmpty()
fun JsonObject.req(k: String) = s(k)?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "VALIDATION_ERROR", "مقدار «$k» لازم است")

/** What the seed gives a test: the merchant to log in with, the one to pay, the customer and a newcomer. */
class Seed(val json: JsonObject) {
    private val accounts = json.arr("accounts")
    private val merchants = accounts.filter { it.obj("merchant") != null }
    val merchantPhone = merchants[0].s("phone")!!
    val merchantPin = merchants[0].s("pin")!!
    val merchantCode = merchants[0].obj("merchant")!!.s("code")!!
    val otherMerchantPhone = merchants[1].s("phone")!!
    val otherMerchantPin = merchants[1].s("pin")!!
    val otherMerchantCode = merchants[1].obj("merchant")!!.s("code")!!
    val customerPhone = accounts.first { it.obj("merchant") == null }.s("phone")!!
    /** A person of the civil registry with no account yet, who can register: phone, national code, birth date, SHEBA. */
    val newcomer = json.arr("people").first { p -> accounts.none { it.s("phone") == p.s("phone") } }
    val newcomerSheba = json.arr("bankAccounts").first { it.s("nationalCode") == newcomer.s("nationalCode") }.s("sheba")!!
}

class StubServer(seedFile: File = File("stubs/seed.json")) {
    private val seedJson = Json.parseToJsonElement(seedFile.readText()).jsonObject
    val seed = Seed(seedJson)
    private val bank = Bank(seedJson)
    private val server = MockWebServer()
    private val sockets = mutableMapOf<String, MutableList<WebSocket>>()   // account id → open live sockets
    private var base = ""

    init {
        bank.onDeposit = { e ->
            val msg = j("type" to "PAYMENT", "amountRial" to e.amount, "payerCard" to e.payerCard, "reference" to e.ref).toString()
            sockets[e.acct.id]?.forEach { it.send(msg) }
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(bank) {
                try { route(request) } catch (e: ApiErr) { err(e.status, e.code, e.message!!) }
                catch (e: IllegalArgumentException) { err(400, "VALIDATION_ERROR", "درخواست نامعتبر است") }
            }
        }
    }

    /** Starts on 127.0.0.1 (random port unless given); the base URL without a trailing slash. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        base = "http://127.0.0.1:${server.port}"
        return base
    }

    fun shutdown() {
        synchronized(bank) { sockets.values.flatten().forEach { it.cancel() }; sockets.clear() }
        server.shutdown()
    }

    /** The seed's customer pays the merchant from its wallet: a ledger deposit, pushed on the live channel. */
    fun customerPays(merchantCode: String, amountRial: Long): String = synchronized(bank) {
        val m = bank.merchantByCode(merchantCode) ?: throw IllegalArgumentException("no merchant $merchantCode")
        try { bank.customerPay(m, amountRial).ref } catch (e: ApiErr) { throw IllegalStateException(e.message) }
    }

    /** Moves an application (PENDING_EXPERT, PENDING_MANAGER, ACTIVE, REJECTED…); a rejection asks for [docTypes] again (default: all kept). */
    fun setApplicationStatus(phone: String, status: String, reason: String? = null, docTypes: List<String>? = null) = synchronized(bank) {
        val a = bank.byPhone(phone) ?: throw IllegalArgumentException("no account $phone")
        val m = a.merchant ?: throw IllegalArgumentException("$phone has no application")
        m.status = status.uppercase()
        val rejected = m.status == "REJECTED"
        m.reason = if (rejected) reason ?: "مدارک ارسالی خوانا نیست" else null
        m.rejectedDocs = if (rejected) docTypes ?: m.docs.mapNotNull { it.s("type") }.ifEmpty { listOf("national_id_card", "selfie_with_id") } else emptyList()
        bank.notify(a, "MERCHANT_STATUS", if (rejected) "درخواست پذیرندگی رد شد" else "وضعیت پذیرندگی", m.reason ?: "وضعیت درخواست شما: ${m.status}")
    }

    fun setRelease(versionCode: Int, minVersionCode: Int) = synchronized(bank) {
        bank.release = JsonObject(bank.release + j("version" to "1.${versionCode - 1}", "versionCode" to versionCode,
            "minVersionCode" to minVersionCode, "daysAgo" to 0))
    }

    /** Ends every session on the server: the next call gets 401 and the refresh is refused. */
    fun revokeRefreshTokens() = synchronized(bank) { bank.sessions.forEach { it.revoked = true } }

    /** Expires every access token (refresh tokens stay good), so the next call goes through the refresh. */
    fun expireAccessTokens() = synchronized(bank) { bank.sessions.forEach { it.accessExp = Instant.EPOCH } }

    // ── HTTP ──
    private fun ok(data: Any?, status: Int = 200) = resp(status, j("success" to true, "data" to data))
    private fun err(status: Int, code: String, msg: String) = resp(status, j("success" to false, "error" to j("code" to code, "message" to msg)))
    private fun resp(status: Int, body: JsonObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath.removeSuffix("/")
        val q = { k: String -> url.queryParameter(k) }
        val text = r.body.readUtf8()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else
            runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { fail(400, "VALIDATION_ERROR", "بدنهٔ درخواست JSON معتبر نیست") }
        val device = r.getHeader("X-Device-Id") ?: "unknown"
        val me by lazy { bank.session(r.getHeader("Authorization")).acct }
        val seg = url.pathSegments
        if (path == "/api/health") return resp(200, j("status" to "ok"))
        if (r.method == "GET" && path.startsWith("/downloads/") && path.endsWith(".apk")) {
            val code = path.substringAfterLast('-').removeSuffix(".apk").toIntOrNull() ?: return err(404, "NOT_FOUND", "فایل یافت نشد")
            return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk(code)))
        }
        val p = path.removePrefix("/api/v1/")
        return when ("${r.method} $p") {
            "GET merchant/live" -> live(bank.session(r.getHeader("Authorization")).acct)
            "GET app/release" -> ok(release())
            "POST auth/check" -> ok(Auth.check(bank, phone(body)))
            "POST auth/otp/send" -> ok(Auth.otpSend(bank, phone(body)))
            "POST auth/otp/verify" -> ok(Auth.otpVerify(bank, phone(body), body.req("code")))
            "POST auth/identity/verify" -> ok(Auth.identity(bank, phone(body), body.req("birthDate"), body.req("tempToken")))
            "POST auth/national-id/verify" -> ok(Auth.nationalId(bank, phone(body), latin(body.req("nationalCode")), body.req("tempToken")))
            "POST auth/pin/set" -> ok(Auth.pinSet(bank, phone(body), body.req("pin"), body.req("confirmPin"), body.req("tempToken"), device))
            "POST auth/pin/verify" -> Auth.pinVerify(bank, phone(body), body.req("pin"), body.b("lockScreenUnlock") == true, body.s("deviceCode"), device)
                .let { (status, data) -> ok(data, status) }
            "POST auth/refresh" -> bank.refresh(body.s("refreshToken")).let { ok(j("accessToken" to it.access, "refreshToken" to it.refresh)) }
            "POST auth/logout" -> {
                bank.sessions.filter { it.refresh == body.s("refreshToken") || "Bearer ${it.access}" == r.getHeader("Authorization") }.forEach { it.revoked = true }
                ok(j("message" to "از حساب خارج شدید"))
            }
            "GET auth/me" -> ok(Views.me(bank, me))
            "GET wallet" -> ok(j("balance" to me.balance.toString(), "cardNumber" to me.card))
            "GET categories" -> ok(j("categories" to bank.categories))
            "GET merchant/terms" -> ok(j("version" to bank.terms.l("version"), "hash" to bank.sha256(bank.terms.s("content")!!), "content" to bank.terms.s("content")))
            "GET merchant/dashboard" -> ok(Views.dashboard(bank, merchant(me)))
            "GET merchant/qr-code" -> {
                val link = "${(q("origin") ?: base).trimEnd('/')}/?ref=${merchant(me).merchant!!.code}"
                ok(j("qrCodeUrl" to link, "staticQrData" to link))
            }
            "GET transactions" -> ok(Views.transactions(bank, me, q("page")?.toIntOrNull() ?: 1, q("limit")?.toIntOrNull() ?: 20, q("type")))
            "GET merchant/settlement-schedule" -> ok(Views.schedule(bank, merchant(me)))
            "GET merchant/settlements" -> {
                val list = bank.settlements.filter { it.acct === merchant(me) }.sortedByDescending { it.at }
                ok(j("settlements" to list.take((q("limit")?.toIntOrNull() ?: 10).coerceIn(1, 100)).map(Views::settlement),
                    "total" to list.size, "page" to 1, "limit" to (q("limit")?.toIntOrNull() ?: 10)))
            }
            "POST merchant/settlement/request" -> ok(j("settlement" to Views.settlement(Money.settle(bank, active(me), body.req("amount")))))
            "GET merchant/financial-statement" -> ok(Views.statement(bank, me, q("from"), q("to"), q("full") != "false"))
            "POST payment/scan" -> ok(Money.scan(bank, me, body.req("destination"), body.l("amount") ?: 0))
            "POST merchant/pay" -> ok(idempotent(r, me, body) { Money.pay(bank, active(me), body) })
            "POST merchant/payment-geo" -> {
                val e = bank.entries.find { it.acct === me && it.ref == body.req("reference") } ?: fail(404, "TXN_NOT_FOUND", "تراکنش یافت نشد")
                val g = body.obj("geo") ?: fail(400, "VALIDATION_ERROR", "موقعیت لازم است")
                val lat = g.s("lat")?.toDoubleOrNull(); val lng = g.s("lng")?.toDoubleOrNull()
                if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) fail(400, "VALIDATION_ERROR", "موقعیت نامعتبر است")
                e.geo = g; ok(j("message" to "موقعیت پرداخت ثبت شد"))
            }
            "POST merchant/verify-receipt" -> ok(Views.verify(bank, me, body.req("reference").uppercase(), body.s("sig")?.takeIf { it.isNotBlank() }))
            "POST merchant/sheba/verify-ownership" -> ok(Onboarding.sheba(bank, me, latin(body.req("sheba")).uppercase().replace(" ", "")))
            "POST merchant/register" -> ok(Onboarding.register(bank, me, body))
            "GET merchant/application-status" -> ok(Views.application(bank, me))
            "POST merchant/documents/resubmit" -> ok(Onboarding.resubmit(me, body))
            "GET notifications" -> ok(j("notifications" to bank.notifs.filter { it.acct === me }.sortedByDescending { it.at }.take(30).map(Views::notif)))
            "GET notifications/history" -> {
                val all = bank.notifs.filter { it.acct === me }.sortedByDescending { it.at }
                val off = (q("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0); val lim = (q("limit")?.toIntOrNull() ?: 20).coerceIn(1, 100)
                ok(j("notifications" to all.drop(off).take(lim).map(Views::notif), "total" to all.size))
            }
            "POST notifications/read-all" -> {
                val unread = bank.notifs.filter { it.acct === me && !it.read }; unread.forEach { it.read = true }
                ok(j("message" to "${fa(unread.size)} اعلان خوانده شد"))
            }
            "GET ads" -> {
                val items = bank.ads.filter { it.s("placement") == (q("placement") ?: "merchant_receive") }.map { JsonObject(it - "placement") }
                ok(j("enabled" to items.isNotEmpty(), "items" to items))
            }
            "GET vouchers" -> ok(j("vouchers" to Views.vouchers(bank, me, q("status"))))
            "POST vouchers/redeem" -> ok(idempotent(r, me, body) { Money.redeem(bank, me, body) })
            "GET merchant/rewards" -> ok(j("achievements" to Views.rewards(bank, merchant(me))))
            "POST merchant/rewards/claim" -> ok(Money.claim(bank, active(me), body.req("couponId")))
            "POST user/devices" -> { me.pushTokens += body.req("token"); ok(j("message" to "دستگاه ثبت شد")) }
            "DELETE user/devices" -> {
                val t = q("token")?.takeIf { it.isNotBlank() } ?: fail(400, "VALIDATION_ERROR", "توکن لازم است")
                if (!me.pushTokens.remove(t)) fail(404, "DEVICE_NOT_FOUND", "این دستگاه ثبت نشده است")
                ok(j("message" to "دستگاه حذف شد"))
            }
            "POST tickets" -> {
                body.req("message")
                ok(j("ticket" to j("id" to "T-" + bank.digits(6), "subject" to body.req("subject"), "status" to "OPEN")))
            }
            else -> when {
                r.method == "GET" && seg.size == 4 && seg[2] == "transactions" -> ok(Views.detail(bank, me, seg[3]))
                r.method == "POST" && seg.size == 4 && seg[2] == "notifications" -> {
                    val n = bank.notifs.find { it.acct === me && it.id == seg[3] } ?: fail(404, "NOTIFICATION_NOT_FOUND", "اعلان یافت نشد")
                    n.read = true; ok(j("message" to "خوانده شد"))
                }
                else -> err(404, "NOT_FOUND", "مسیر یافت نشد")
            }
        }
    }

    private fun phone(b: JsonObject): String {
        val d = latin(b.req("phone")).filter { it.isDigit() }.let { if (it.startsWith("98") && it.length == 12) "0" + it.drop(2) else it }
        return d.takeIf { Regex("^09\\d{9}$").matches(it) } ?: fail(400, "INVALID_PHONE", "شمارهٔ موبایل معتبر نیست")
    }
    private fun merchant(a: Account) = a.also { it.merchant ?: fail(403, "NOT_A_MERCHANT", "این حساب پذیرنده نیست") }
    private fun active(a: Account) = merchant(a).also { if (it.merchant!!.status != "ACTIVE") fail(403, "MERCHANT_NOT_ACTIVE", "پذیرندگی شما هنوز فعال نشده است") }

    /** Same Idempotency-Key and body → the first answer again, nothing moves twice; another body → refused. */
    private fun idempotent(r: RecordedRequest, me: Account, body: JsonObject, run: () -> JsonObject): JsonObject {
        val key = r.getHeader("Idempotency-Key")?.takeIf { it.isNotBlank() } ?: fail(400, "IDEMPOTENCY_KEY_REQUIRED", "کلید یکتایی درخواست لازم است")
        val k = "${me.id}|${r.requestUrl!!.encodedPath}|$key"
        bank.idem[k]?.let { (b, answer) -> if (b == body) return answer else fail(409, "IDEMPOTENCY_CONFLICT", "این کلید برای درخواست دیگری به کار رفته است") }
        return run().also { bank.idem[k] = body to it }
    }

    private fun live(a: Account): MockResponse {
        merchant(a)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(bank) { sockets.getOrPut(a.id) { mutableListOf() } += webSocket } }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { gone(webSocket); webSocket.close(1000, null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
            private fun gone(ws: WebSocket) = synchronized(bank) { sockets[a.id]?.remove(ws); Unit }
        })
    }

    private fun release(): JsonObject {
        val r = bank.release
        val code = r.l("versionCode")!!.toInt()
        val bytes = apk(code)
        return j("version" to r.s("version"), "versionFa" to fa(r.s("version")!!), "versionCode" to code, "minVersionCode" to r.l("minVersionCode"),
            "notes" to r["notes"], "apkUrl" to "$base/downloads/ixleza-merchant-$code.apk", "apkSize" to bytes.size, "apkSha256" to bank.sha256(bytes),
            "releasedAt" to Instant.now() - Duration.ofDays(r.l("daysAgo") ?: 0))
    }

    /** A small stand-in APK (a zip) whose bytes depend only on the version code. */
    private fun apk(code: Int): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = 0 })
            z.write("<manifest package=\"ir.ixleza.merchant\" versionCode=\"$code\"/>".toByteArray())
            z.putNextEntry(ZipEntry("classes.dex").apply { time = 0 })
            z.write(ByteArray(4096).also { java.util.Random(code.toLong()).nextBytes(it) })
        }
    }.toByteArray()
}

/** Local run: `mvn -q -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubServerKt -Dexec.args=8080`. */
fun main(args: Array<String>) {
    val url = StubServer().start(args.firstOrNull()?.toInt() ?: 0)
    println("stub merchant API on $url")
    Thread.currentThread().join()
}
