// Stand-in for the merchant API server, for tests and local runs: okhttp's MockWebServer whose
// Dispatcher answers the endpoints of data/MerchantApi.kt in the app's envelope from the in-memory
// Bank, plus the WebSocket live channel, the app release and its APK file.
package stubs

import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.*
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.*
import okio.Buffer

fun j(vararg p: Pair<String, Any?>) = JsonObject(p.filter { it.second != null }.associate { it.first to el(it.second) })
fun el(v: Any?): JsonElement = when (v) {
    is JsonElement -> v; is String -> JsonPrimitive(v); is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::el)); null -> JsonNull; else -> JsonPrimitive(v.toString())
}
fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun JsonObject.l(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
fun JsonObject.b(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.obj(k: String) = this[k] as? JsonObject
fun JsonObject.arr(k: String) = (this[k] as? JsonArray)?.map { it.jsonObject }.orEmpty()
fun JsonObject.req(k: String) = s(k)?.trim()?.ifEmpty { null } ?: fail(400, "VALIDATION_ERROR", "مقدار «$k» لازم است")

/** What the seed gives a test: the merchant to log in with, the one to pay, the customer, and a newcomer who can register. */
class Seed(json: JsonObject) {
    private val m = json.arr("accounts").filter { it.obj("merchant") != null }
    val merchantPhone = m[0].s("phone")!!; val merchantPin = m[0].s("pin")!!; val merchantCode = m[0].obj("merchant")!!.s("code")!!
    val otherMerchantPhone = m[1].s("phone")!!; val otherMerchantPin = m[1].s("pin")!!; val otherMerchantCode = m[1].obj("merchant")!!.s("code")!!
    val customerPhone = json.arr("accounts").first { it.obj("merchant") == null }.s("phone")!!
    /** A civil-registry person with no account: phone, nationalCode, birthDate (Jalali), names. */
    val newcomer = json.arr("people").first { p -> json.arr("accounts").none { it.s("phone") == p.s("phone") } }
    val newcomerSheba = json.arr("bankAccounts").first { it.s("nationalCode") == newcomer.s("nationalCode") }.s("sheba")!!
}

class StubServer(seedFile: File = File("stubs/seed.json")) {
    private val json = Json.parseToJsonElement(seedFile.readText()).jsonObject
    val seed = Seed(json)
    private val bank = Bank(json)
    private val server = MockWebServer()
    private val sockets = mutableMapOf<Account, MutableList<WebSocket>>()
    private var base = ""
    private val lost = mutableSetOf<String>()   // endpoints whose next answer is lost

    init {
        bank.onDeposit = { e ->
            val msg = j("type" to "PAYMENT", "amountRial" to e.amount, "payerCard" to e.payer?.let { bank.maskCard(it.card) }, "reference" to e.ref)
            sockets[e.acct]?.forEach { it.send(msg.toString()) }
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(bank) {
                (try { route(request) } catch (e: ApiErr) { err(e.status, e.code, e.message!!) } catch (e: Exception) { err(500, "INTERNAL_ERROR", "خطای سرور: $e") })
                    .let { if (lost.remove(request.requestUrl!!.encodedPath.removePrefix("/api/v1/"))) err(504, "GATEWAY_TIMEOUT", "پاسخ سرور نرسید") else it }
            }
        }
    }

    /** Starts on 127.0.0.1 (a random port unless given); returns the base URL without a trailing slash. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}".also { base = it }
    }

    fun shutdown() {
        synchronized(bank) { sockets.values.flatten().forEach { it.close(1001, null) }; sockets.clear() }
        server.shutdown()
    }

    /** The seed's customer pays the merchant from its wallet: a ledger deposit, pushed on the live channel; the reference. */
    fun customerPays(merchantCode: String, amountRial: Long): String = synchronized(bank) {
        try { bank.customerPay(bank.merchant(merchantCode) ?: error("no merchant $merchantCode"), amountRial).ref } catch (e: ApiErr) { error(e.message!!) }
    }

    /** Moves an application (PENDING_EXPERT, PENDING_MANAGER, ACTIVE, REJECTED…); a rejection asks again for [docTypes] (default: all kept). */
    fun setApplicationStatus(phone: String, status: String, reason: String? = null, docTypes: List<String>? = null) = synchronized(bank) {
        val a = bank.byPhone(phone) ?: error("no account $phone")
        val m = a.merchant ?: error("$phone has no application")
        m.status = status.uppercase()
        val rejected = m.status == "REJECTED"
        m.reason = if (rejected) reason ?: "مدارک ارسالی خوانا نیست" else null
        m.rejectedDocs = if (rejected) docTypes ?: m.docs.map { it.s("type")!! } else listOf()
        bank.notify(a, "MERCHANT_STATUS", "وضعیت درخواست پذیرندگی", m.reason ?: m.status)
    }

    /** The latest release the server announces (version name 1.<code-1>); its APK is served too. */
    fun setRelease(versionCode: Int, minVersionCode: Int) = synchronized(bank) {
        bank.release = JsonObject(bank.release + j("version" to "1.${versionCode - 1}", "versionCode" to versionCode, "minVersionCode" to minVersionCode, "daysAgo" to 0))
    }

    /** The next call to [endpoint] (e.g. "merchant/pay") is carried out, but its answer is lost on the way: a gateway 504. */
    fun loseNextAnswer(endpoint: String) = synchronized(bank) { lost += endpoint; Unit }

    /** Ends every session on the server: the next call gets 401 and the refresh is refused. */
    fun revokeRefreshTokens() = synchronized(bank) { bank.sessions.forEach { it.revoked = true } }

    /** Expires every access token while the refresh tokens stay good, so the next call goes through the refresh. */
    fun expireAccessTokens() = synchronized(bank) { bank.sessions.forEach { it.accessExp = Instant.EPOCH } }

    private fun ok(data: Any?) = resp(200, j("success" to true, "data" to data))
    private fun err(status: Int, code: String, msg: String) = resp(status, j("success" to false, "error" to j("code" to code, "message" to msg)))
    private fun resp(status: Int, body: JsonObject) = MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody("$body")

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val q = { k: String -> url.queryParameter(k) }
        val text = r.body.readUtf8()
        val body = if (text.isBlank()) j() else runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { fail(400, "VALIDATION_ERROR", "بدنهٔ JSON نامعتبر است") }
        val device = r.getHeader("X-Device-Id") ?: "unknown"
        val me by lazy { bank.session(r.getHeader("Authorization")).acct }
        val merchant by lazy { me.also { it.merchant ?: fail(403, "NOT_A_MERCHANT", "این حساب پذیرنده نیست") } }
        val active by lazy { merchant.also { if (it.merchant!!.status != "ACTIVE") fail(403, "MERCHANT_NOT_ACTIVE", "پذیرندگی شما هنوز فعال نشده است") } }
        val seg = url.pathSegments.drop(2)
        val path = url.encodedPath.removeSuffix("/")
        if (path == "/api/health") return resp(200, j("status" to "ok"))
        if (path.startsWith("/downloads/ixleza-merchant-"))
            return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk(path.filter { it.isDigit() }.toInt())))
        return when ("${r.method} ${path.removePrefix("/api/v1/")}") {
            "GET merchant/live" -> live(merchant)
            "GET app/release" -> ok(release())
            "POST auth/check" -> ok(Auth.check(bank, phone(body)))
            "POST auth/otp/send" -> ok(Auth.otpSend(bank, phone(body)))
            "POST auth/otp/verify" -> ok(Auth.otpVerify(bank, phone(body), body.req("code")))
            "POST auth/identity/verify" -> ok(Auth.identity(bank, phone(body), body.req("birthDate"), body.req("tempToken")))
            "POST auth/national-id/verify" -> ok(Auth.nationalId(bank, phone(body), latin(body.req("nationalCode")), body.req("tempToken")))
            "POST auth/pin/set" -> ok(Auth.pinSet(bank, phone(body), body.req("pin"), body.req("confirmPin"), body.req("tempToken"), device))
            "POST auth/pin/verify" -> ok(Auth.pinVerify(bank, phone(body), body.req("pin"), body.b("lockScreenUnlock") == true, body.s("deviceCode"), device))
            "POST auth/refresh" -> bank.refresh(body.s("refreshToken")).let { ok(j("accessToken" to it.access, "refreshToken" to it.refresh)) }
            "POST auth/logout" -> {
                bank.sessions.filter { it.refresh == body.s("refreshToken") || "Bearer ${it.access}" == r.getHeader("Authorization") }.forEach { it.revoked = true }
                ok(j("message" to "از حساب خارج شدید"))
            }
            "GET auth/me" -> ok(Views.me(bank, me))
            "GET wallet" -> ok(j("balance" to "${me.balance}", "cardNumber" to me.card))
            "GET categories" -> ok(j("categories" to bank.categories))
            "GET merchant/terms" -> ok(j("version" to bank.terms.l("version"), "hash" to Views.termsHash(bank), "content" to bank.terms.s("content")))
            "GET merchant/dashboard" -> ok(Views.dashboard(bank, merchant))
            "GET merchant/qr-code" -> "${(q("origin") ?: base).trimEnd('/')}/?ref=${merchant.merchant!!.code}".let { ok(j("qrCodeUrl" to it, "staticQrData" to it)) }
            "GET transactions" -> ok(Views.transactions(bank, me, q("page")?.toIntOrNull() ?: 1, q("limit")?.toIntOrNull() ?: 20, q("type")))
            "GET merchant/settlement-schedule" -> ok(Views.schedule(bank, merchant))
            "GET merchant/settlements" -> {
                val all = bank.settlements.filter { it.entry.acct === merchant }.sortedByDescending { it.entry.at }
                val limit = (q("limit")?.toIntOrNull() ?: 10).coerceIn(1, 100)
                ok(j("settlements" to all.take(limit).map(Views::settlement), "total" to all.size, "page" to 1, "limit" to limit))
            }
            "POST merchant/settlement/request" -> ok(j("settlement" to Views.settlement(Money.settle(bank, active, body.req("amount")))))
            "GET merchant/financial-statement" -> ok(Views.statement(bank, me, q("from"), q("to"), q("full") != "false"))
            "POST payment/scan" -> ok(Money.scan(bank, me, body.req("destination"), body.l("amount") ?: 0))
            "POST merchant/pay" -> ok(idempotent(r, me, body) { Money.pay(bank, active, body) })
            "POST merchant/payment-geo" -> {
                val e = bank.entries.find { it.acct === me && it.ref == body.req("reference") } ?: fail(404, "TXN_NOT_FOUND", "تراکنش یافت نشد")
                val g = body.obj("geo")
                if ((g?.s("lat")?.toDoubleOrNull() ?: 99.0) !in -90.0..90.0 || (g?.s("lng")?.toDoubleOrNull() ?: 999.0) !in -180.0..180.0) fail(400, "VALIDATION_ERROR", "موقعیت نامعتبر است")
                e.geo = g
                ok(j("message" to "موقعیت پرداخت ثبت شد"))
            }
            "POST merchant/verify-receipt" -> ok(Views.verify(bank, me, body.req("reference").uppercase(), body.s("sig")?.ifBlank { null }))
            "POST merchant/sheba/verify-ownership" -> ok(Onboarding.sheba(bank, me, latin(body.req("sheba")).uppercase().replace(" ", "")))
            "POST merchant/register" -> ok(Onboarding.register(bank, me, body))
            "GET merchant/application-status" -> ok(Views.application(me))
            "POST merchant/documents/resubmit" -> ok(Onboarding.resubmit(me, body))
            "GET notifications" -> ok(j("notifications" to notifs(me).take(30).map(Views::notif)))
            "GET notifications/history" -> {
                val all = notifs(me)
                ok(j("notifications" to all.drop((q("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)).take((q("limit")?.toIntOrNull() ?: 20).coerceIn(1, 100)).map(Views::notif), "total" to all.size))
            }
            "POST notifications/read-all" -> notifs(me).filter { !it.read }.let { l -> l.forEach { it.read = true }; ok(j("message" to "${fa(l.size)} اعلان خوانده شد")) }
            "GET ads" -> bank.ads.filter { it.s("placement") == (q("placement") ?: "merchant_receive") }.let { ok(j("enabled" to it.isNotEmpty(), "items" to it)) }
            "GET vouchers" -> ok(j("vouchers" to Views.vouchers(bank, me, q("status"))))
            "POST vouchers/redeem" -> ok(idempotent(r, me, body) { Money.redeem(bank, me, body) })
            "GET merchant/rewards" -> ok(j("achievements" to Views.rewards(bank, merchant)))
            "POST merchant/rewards/claim" -> ok(Money.claim(bank, active, body.req("couponId")))
            "POST user/devices" -> { me.pushTokens += body.req("token"); ok(j("message" to "دستگاه ثبت شد")) }
            "DELETE user/devices" -> if (me.pushTokens.remove(q("token") ?: "")) ok(j("message" to "دستگاه حذف شد")) else fail(404, "DEVICE_NOT_FOUND", "این دستگاه ثبت نشده است")
            else -> when {
                r.method == "GET" && seg.size == 2 && seg[0] == "transactions" -> ok(Views.detail(bank, me, seg[1]))
                r.method == "GET" && seg.size == 3 && seg[0] == "public" && seg[1] == "merchants" -> {
                    val m = bank.merchant(seg[2])?.merchant?.takeIf { it.status == "ACTIVE" } ?: fail(404, "MERCHANT_NOT_FOUND", "پذیرنده‌ای با این کد پیدا نشد")
                    ok(j("storeName" to m.storeName, "merchantCode" to m.code, "category" to bank.category(m.categoryId)?.s("name")))
                }
                r.method == "POST" && seg.size == 2 && seg[0] == "notifications" ->
                    (notifs(me).find { it.id == seg[1] } ?: fail(404, "NOTIFICATION_NOT_FOUND", "اعلان یافت نشد")).let { it.read = true; ok(j("message" to "خوانده شد")) }
                else -> fail(404, "NOT_FOUND", "مسیر یافت نشد")
            }
        }
    }

    private fun phone(b: JsonObject) = latin(b.req("phone")).filter { it.isDigit() }.replace(Regex("^98(?=9\\d{9}$)"), "0")
        .takeIf { Regex("09\\d{9}").matches(it) } ?: fail(400, "INVALID_PHONE", "شمارهٔ موبایل معتبر نیست")
    private fun notifs(a: Account) = bank.notifs.filter { it.acct === a }.sortedByDescending { it.at }

    /** Same Idempotency-Key and body → the first answer again and nothing moves twice; another body → refused. */
    private fun idempotent(r: RecordedRequest, me: Account, body: JsonObject, run: () -> JsonObject): JsonObject {
        val key = "${me.id}|${r.requestUrl!!.encodedPath}|" + (r.getHeader("Idempotency-Key")?.ifBlank { null } ?: fail(400, "IDEMPOTENCY_KEY_REQUIRED", "کلید Idempotency-Key لازم است"))
        bank.idem[key]?.let { (b, answer) -> return if (b == body) answer else fail(409, "IDEMPOTENCY_CONFLICT", "این کلید برای درخواست دیگری به کار رفته است") }
        return run().also { bank.idem[key] = body to it }
    }

    private fun live(a: Account) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(bank) { sockets.getOrPut(a) { mutableListOf() } += webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { gone(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        fun gone(ws: WebSocket) = synchronized(bank) { sockets[a]?.remove(ws); Unit }
    })

    private fun release() = bank.release.let { r ->
        val code = r.l("versionCode")!!.toInt()
        j("version" to r.s("version"), "versionFa" to fa(r.s("version")!!), "versionCode" to code, "minVersionCode" to r.l("minVersionCode"), "notes" to r["notes"],
            "apkUrl" to "$base/downloads/ixleza-merchant-$code.apk", "releasedAt" to Instant.now() - Duration.ofDays(r.l("daysAgo")!!))
    }

    /** A small stand-in APK: a few KB whose bytes depend only on the version code. */
    private fun apk(code: Int) = "PK\u0003\u0004ir.ixleza.merchant versionCode=$code\n".toByteArray() + ByteArray(4096) { (it * 131 + code).toByte() }
}

/** Local run: mvn -q -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubServerKt -Dexec.args=8080 */
fun main(args: Array<String>) {
    println("stub merchant API on " + StubServer().start(args.firstOrNull()?.toInt() ?: 0))
    Thread.currentThread().join()
}
