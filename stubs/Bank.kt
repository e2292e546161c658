// Stand-in for the merchant API server (tests and local runs): the in-memory state of StubServer,
// seeded from stubs/seed.json — accounts, sessions, codes and the ledger that moves money.
package stubs

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.*
import java.time.format.DateTimeFormatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject

/** A refusal: HTTP status, the envelope's error code and its Persian message. */
class ApiErr(val status: Int, val code: String, msg: String) : Exception(msg)
fun fail(status: Int, code: String, msg: String): Nothing = throw ApiErr(status, code, msg)

val TZ: ZoneId = ZoneId.of("Asia/Tehran")
const val MIN_SETTLEMENT = 100_000L

class Person(val phone: String, val nc: String, val birth: String, val first: String, val last: String, val father: String?)
class Merchant(val id: String, val code: String, val storeName: String, val categoryId: String?, var status: String, val sheba: String,
               val createdAt: Instant, val schedule: JsonObject) {
    var reason: String? = null; var rejectedDocs = listOf<String>(); var docs = listOf<JsonObject>()
}
class Account(val id: String, val phone: String, var pin: String?, val card: String, val nc: String?, val createdAt: Instant) {
    var balance = 0L; var fails = 0; var lockedUntil: Instant? = null; var merchant: Merchant? = null
    val devices = mutableSetOf<String>(); val pushTokens = mutableSetOf<String>()
    val role get() = if (merchant != null) "MERCHANT" else "USER"
}
/** One side of a money movement; [label] names a counterparty that is no account (a voucher, a bank). */
class Entry(val id: String, val ref: String, val acct: Account, val type: String, val dir: String, val amount: Long, val balanceAfter: Long,
            val at: Instant, val desc: String, val rail: String, val payer: Account?, val payee: Account?, val label: String?) {
    var geo: JsonObject? = null; var bankRef: String? = null
}
class Settlement(val id: String, val entry: Entry, val auto: Boolean)
class Notif(val id: String, val acct: Account, val type: String, val title: String, val body: String, val data: String?, val at: Instant) { var read = false }
class Voucher(val id: String, val code: String, val value: Long, val title: String, val kind: String, val issuer: Account?, val owner: Account?,
              val categoryId: String?, val accepted: List<String>, val createdAt: Instant, val expiresAt: Instant?) {
    var used: Entry? = null
    fun status() = if (used != null) "USED" else if (expiresAt != null && Instant.now() > expiresAt) "EXPIRED" else "ACTIVE"
}
class Sess(val acct: Account, var access: String, var accessExp: Instant, var refresh: String) { var revoked = false }
class Code(val value: String, val exp: Instant, val sentAt: Instant)
class Temp(val phone: String, val exp: Instant) { var nc: String? = null; var birthOk = false }

class Bank(seed: JsonObject) {
    private val rnd = SecureRandom()
    private val secret = seed.s("secret")!!
    val people = seed.arr("people").map { Person(it.s("phone")!!, it.s("nationalCode")!!, it.s("birthDate")!!, it.s("firstName")!!, it.s("lastName")!!, it.s("fatherName")) }
    val categories = seed.arr("categories"); val bankAccounts = seed.arr("bankAccounts"); val ads = seed.arr("ads"); val rewards = seed.arr("rewards")
    val terms = seed.obj("terms")!!
    var release = seed.obj("release")!!
    val accounts = mutableListOf<Account>(); val entries = mutableListOf<Entry>(); val settlements = mutableListOf<Settlement>()
    val notifs = mutableListOf<Notif>(); val vouchers = mutableListOf<Voucher>(); val sessions = mutableListOf<Sess>()
    val claims = mutableMapOf<String, Voucher?>()      // "accountId|rewardId" → the coupon issued (null: a wallet credit)
    val otps = mutableMapOf<String, Code>()            // phone → registration OTP
    val deviceCodes = mutableMapOf<String, Code>()     // "accountId|deviceId" → new-device code
    val temps = mutableMapOf<String, Temp>()           // registration temp tokens
    val shebaChecks = mutableMapOf<String, Pair<Account, String>>()
    val idem = mutableMapOf<String, Pair<JsonObject, JsonObject>>()   // key → (request body, answer data)
    var onDeposit: (Entry) -> Unit = {}
    private var seeding = true
    private var n = 0

    init {
        val now = Instant.now()
        fun ago(o: JsonObject) = now - Duration.ofDays(o.l("daysAgo") ?: 0) - Duration.ofMinutes(o.l("minutesAgo") ?: 0)
        for (a in seed.arr("accounts")) accounts += Account(id(), a.s("phone")!!, a.s("pin"), a.s("card")!!, person(a.s("phone")!!)?.nc, now - Duration.ofDays(400)).apply {
            balance = a.l("openingRial") ?: 0
            merchant = a.obj("merchant")?.let { Merchant(id(), it.s("code")!!, it.s("storeName")!!, it.s("categoryId"), "ACTIVE", it.s("sheba")!!, ago(it), it.obj("schedule") ?: JsonObject(mapOf())) }
        }
        for (h in seed.arr("history").sortedBy { ago(it) }) when (h.s("op")) {
            "customerPay" -> customerPay(merchant(h.s("to")!!)!!, h.l("rial")!!, ago(h))
            "pay" -> merchantPay(merchant(h.s("from")!!)!!, merchant(h.s("to")!!)!!, h.l("rial")!!, h.s("description"), ago(h))
            "settle" -> settle(merchant(h.s("merchant")!!)!!, h.l("rial")!!, ago(h), h.b("auto") == true)
        }
        for (v in seed.arr("vouchers")) vouchers += Voucher(id(), v.s("code")!!, v.l("valueRial")!!, v.s("title")!!, v.s("kind")!!, merchant(v.s("issuer")!!),
            byPhone(v.s("owner")!!), null, v.arr("acceptedMerchants").map { it.s("code")!! }, ago(v), now + Duration.ofDays(v.l("expiresInDays")!!))
        for (x in seed.arr("notifications")) notifs += Notif(id(), byPhone(x.s("to")!!)!!, x.s("type")!!, x.s("title")!!, x.s("body")!!, null, ago(x))
        seeding = false
    }

    fun id() = "id" + (++n).toString().padStart(5, '0') + "-" + token(6).lowercase()
    fun token(len: Int) = (1..len).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("")
    fun digits(len: Int) = (1..len).map { '0' + rnd.nextInt(10) }.joinToString("")
    fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    /** HMAC-SHA256 with the server's secret over the receipt's reference, amount, time and both codes. */
    fun sign(r: JsonObject): String = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        doFinal(listOf("reference", "amount", "createdAt", "payerIxlezaCode", "payeeIxlezaCode").joinToString("|") { r.s(it).orEmpty() }.toByteArray())
    }.joinToString("") { "%02x".format(it) }.take(32)

    fun byPhone(phone: String) = accounts.find { it.phone == phone }
    fun merchant(code: String) = accounts.find { it.merchant?.code.equals(code, true) }
    fun person(phone: String) = people.find { it.phone == phone }
    fun name(a: Account) = a.merchant?.storeName ?: person(a.phone)?.let { "${it.first} ${it.last.take(1)}." } ?: mask(a.phone)
    fun code(a: Account) = a.merchant?.code ?: maskCard(a.card)
    fun category(id: String?) = categories.find { it.s("id") == id }

    // ── the ledger ──
    private fun post(a: Account, type: String, dir: String, amount: Long, at: Instant, ref: String, desc: String, rail: String,
                     payer: Account?, payee: Account?, label: String? = null): Entry {
        if (dir == "DEBIT" && a.balance < amount) fail(400, "INSUFFICIENT_BALANCE", "موجودی کیف پول کافی نیست")
        a.balance += if (dir == "CREDIT") amount else -amount
        val e = Entry(id(), ref, a, type, dir, amount, a.balance, at, desc, rail, payer, payee, label).also { entries += it }
        if (dir == "CREDIT" && a.merchant != null && !seeding) {
            notify(a, "PAYMENT_RECEIVED", "دریافت وجه", "${toman(amount)} تومان به صندوق شما واریز شد", """{"reference":"$ref","amountRial":$amount}""")
            onDeposit(e)
        }
        return e
    }
    private fun newRef(at: Instant): String {
        val r = "TRN-" + DateTimeFormatter.ofPattern("yyMMdd").format(at.atZone(TZ)) + "-" + digits(6)
        return if (entries.any { it.ref.startsWith(r) }) newRef(at) else r
    }

    fun checkPayee(to: Account, from: Account, amount: Long) {
        if (amount <= 0) fail(400, "INVALID_AMOUNT", "مبلغ نامعتبر است")
        if (to.merchant?.status != "ACTIVE") fail(400, "MERCHANT_NOT_ACTIVE", "این پذیرنده فعال نیست")
        if (to === from) fail(400, "SELF_PAYMENT", "پرداخت به فروشگاه خودتان ممکن نیست")
    }

    /** The seed's customer (or [from]) pays a merchant from its wallet; both sides carry the same reference. */
    fun customerPay(to: Account, amount: Long, at: Instant = Instant.now(), from: Account = accounts.first { it.merchant == null }): Entry {
        checkPayee(to, from, amount)
        val ref = newRef(at)
        post(from, "PAYMENT", "DEBIT", amount, at, ref, "پرداخت به ${to.merchant!!.storeName}", "QR", from, to)
        return post(to, "PAYMENT", "CREDIT", amount, at, ref, "دریافت از مشتری", "QR", from, to)
    }

    /** Merchant to merchant: the payer's entry (amount and fee) has reference R, the payee's R-IN. */
    fun merchantPay(from: Account, to: Account, amount: Long, desc: String?, at: Instant = Instant.now(), fee: Long = 0): Entry {
        checkPayee(to, from, amount)
        val ref = newRef(at)
        val out = post(from, "MERCHANT_PURCHASE", "DEBIT", amount + fee, at, ref, desc ?: "پرداخت به ${name(to)}", "MERCHANT_PURCHASE", from, to)
        post(to, "MERCHANT_PURCHASE", "CREDIT", amount, at, "$ref-IN", desc ?: "دریافت از ${name(from)}", "MERCHANT_PURCHASE", from, to)
        return out
    }

    fun settle(a: Account, amount: Long, at: Instant = Instant.now(), auto: Boolean = false): Settlement {
        val sheba = a.merchant!!.sheba
        val e = post(a, "SETTLEMENT", "DEBIT", amount, at, "STL-" + digits(10), (if (auto) "تسویه خودکار" else "تسویه دستی") + " به ${maskSheba(sheba)}",
            "PAYA", a, null, bankName(sheba))
        e.bankRef = digits(12)
        if (!seeding) notify(a, "SETTLEMENT", "تسویه انجام شد", "${toman(amount)} تومان به حساب ${maskSheba(sheba)} واریز شد", """{"reference":"${e.ref}"}""")
        return Settlement(id(), e, auto).also { settlements += it }
    }

    fun credit(a: Account, type: String, amount: Long, desc: String, from: String) =
        post(a, type, "CREDIT", amount, Instant.now(), newRef(Instant.now()), desc, "WALLET", null, a, from)

    fun notify(a: Account, type: String, title: String, body: String, data: String? = null) { notifs += Notif(id(), a, type, title, body, data, Instant.now()) }

    // ── auth ──
    /** 5 wrong PINs in a row lock the account for 15 minutes. */
    fun checkPin(a: Account, pin: String) {
        a.lockedUntil?.let { if (it > Instant.now()) fail(423, "AUTH_PIN_LOCKED", "رمز حساب قفل شده است — ${fa(minutesLeft(it))} دقیقه دیگر تلاش کنید") }
        if (a.pin == latin(pin)) { a.fails = 0; return }
        if (++a.fails < 5) fail(400, "AUTH_INVALID_PIN", "رمز نادرست است — ${fa(5 - a.fails)} تلاش دیگر باقی است")
        a.fails = 0; a.lockedUntil = Instant.now() + Duration.ofMinutes(15)
        fail(423, "AUTH_PIN_LOCKED", "رمز ۵ بار اشتباه وارد شد؛ حساب ۱۵ دقیقه قفل شد")
    }
    fun minutesLeft(t: Instant) = ((Duration.between(Instant.now(), t).seconds + 59) / 60).toInt()

    fun issue(a: Account, device: String) = Sess(a, "at_" + token(32), Instant.now() + Duration.ofMinutes(30), "rt_" + token(40)).also { sessions += it; a.devices += device }
    fun session(authorization: String?) = sessions.find { "Bearer ${it.access}" == authorization && !it.revoked && it.accessExp > Instant.now() }
        ?: fail(401, "AUTH_TOKEN_INVALID", "نشست شما به پایان رسید؛ لطفاً دوباره وارد شوید")
    /** A refresh token is good once: it gives a new access token and a new refresh token. */
    fun refresh(rt: String?) = (sessions.find { it.refresh == rt && !it.revoked } ?: fail(401, "AUTH_REFRESH_INVALID", "نشست شما به پایان رسید؛ لطفاً دوباره وارد شوید"))
        .apply { access = "at_" + token(32); accessExp = Instant.now() + Duration.ofMinutes(30); refresh = "rt_" + token(40) }

    fun temp(token: String, phone: String) = temps[token]?.takeIf { it.phone == phone && it.exp > Instant.now() }
        ?: fail(401, "TEMP_TOKEN_INVALID", "مهلت این مرحله تمام شده — از ابتدا شروع کنید")
    fun putTemp(t: Temp) = ("tmp_" + token(24)).also { temps[it] = t }
    /** A registration step passed: its temp token is spent, a new one carries the state on. */
    fun rotate(token: String, t: Temp) = putTemp(t).also { temps.remove(token) }

    fun maskCard(c: String) = c.take(6) + "******" + c.takeLast(4)
    fun mask(phone: String) = phone.take(4) + "***" + phone.takeLast(4)
    fun maskSheba(s: String) = s.take(4) + "…" + s.takeLast(4)
    fun bankName(sheba: String) = mapOf("017" to "بانک ملی ایران", "012" to "بانک ملت", "054" to "بانک پارسیان", "056" to "بانک سامان")[sheba.substring(4, 7)] ?: "بانک"
    fun shebaValid(s: String) = Regex("IR\\d{24}").matches(s) && BigInteger(s.drop(4) + "1827" + s.substring(2, 4)).mod(BigInteger.valueOf(97)) == BigInteger.ONE
    fun ncValid(nc: String) = Regex("\\d{10}").matches(nc) && nc.toSet().size > 1 &&
        ((0..8).sumOf { (nc[it] - '0') * (10 - it) } % 11).let { r -> nc[9] - '0' == if (r < 2) r else 11 - r }
}

fun fa(v: Any) = v.toString().map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")
fun toman(rial: Long) = fa("%,d".format(rial / 10).replace(',', '٬'))
fun latin(s: String) = s.map { if (it in '۰'..'۹') '0' + (it - '۰') else if (it in '٠'..'٩') '0' + (it - '٠') else it }.joinToString("").trim()

/** Gregorian → Jalali (year, month, day). */
fun jalali(d: LocalDate): List<Int> {
    val gy2 = if (d.monthValue > 2) d.year + 1 else d.year
    var days = 355666 + 365 * d.year + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + d.dayOfMonth +
        intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)[d.monthValue - 1]
    var jy = -1595 + 33 * (days / 12053); days %= 12053
    jy += 4 * (days / 1461); days %= 1461
    if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365 }
    return if (days < 186) listOf(jy, 1 + days / 31, 1 + days % 31) else listOf(jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30)
}
fun jalaliLabel(t: Instant) = fa(jalali(t.atZone(TZ).toLocalDate()).let { "%d/%02d/%02d".format(it[0], it[1], it[2]) })
