// Stand-in for the merchant API server (tests and local runs): the in-memory state of StubServer,
// seeded from stubs/seed.json: accounts, sessions, the ledger and the rules that move money.
package stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject

/** A refusal: HTTP status, the envelope's error code and its Persian message. */
class ApiErr(val status: Int, val code: String, msg: String) : Exception(msg)
fun fail(status: Int, code: String, msg: String): Nothing = throw ApiErr(status, code, msg)

val TZ: ZoneId = ZoneId.of("Asia/Tehran")
const val MIN_SETTLEMENT = 100_000L
private const val ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

class Person(val phone: String, val nc: String, val birth: String, val first: String, val last: String, val father: String?)

class Merchant(val id: String, val code: String, var storeName: String, var categoryId: String?, var status: String,
               var sheba: String, val createdAt: Instant, var schedule: JsonObject) {
    var reason: String? = null; var rejectedDocs = listOf<String>(); var docs = listOf<JsonObject>()
    var termsAt: Instant? = createdAt; var vipCard: String? = null
}

class Account(val id: String, val phone: String, var pin: String?, val card: String, val nc: String?, val createdAt: Instant) {
    var balance = 0L; var fails = 0; var lockedUntil: Instant? = null; var merchant: Merchant? = null
    val devices = mutableSetOf<String>(); val pushTokens = mutableSetOf<String>()
    val role get() = if (merchant != null) "MERCHANT" else "USER"
}

/** One side of a money movement; `other` is the counterparty's account, if any. */
class Entry(val id: String, val ref: String, val acct: Account, val type: String, val dir: String, val amount: Long,
            val balanceAfter: Long, val at: Instant, val desc: String?, val rail: String, val other: Account?,
            val payerName: String?, val payerCode: String?, val payeeName: String?, val payeeCode: String?, val payerCard: String?) {
    var geo: JsonObject? = null; var bankRef: String? = null
}

class Settlement(val id: String, val ref: String, val acct: Account, val amount: Long, val at: Instant, val bankRef: String, val desc: String)
class Notif(val id: String, val acct: Account, val type: String, val title: String, val body: String, val data: String?, val at: Instant) { var read = false }
class Voucher(val id: String, val code: String, val value: Long, val title: String, val kind: String, val issuer: Account?,
              val owner: Account?, val categoryId: String?, val accepted: List<String>, val createdAt: Instant, val expiresAt: Instant?) {
    var usedAt: Instant? = null; var usedEntry: Entry? = null; var usedBy: Account? = null
    fun status(now: Instant) = when { usedAt != null -> "USED"; expiresAt != null && now > expiresAt -> "EXPIRED"; else -> "ACTIVE" }
}
class Sess(val acct: Account, val device: String, var access: String, var accessExp: Instant, var refresh: String) { var revoked = false }
class Code(val value: String, val exp: Instant, val sentAt: Instant) { var tries = 0 }
class Temp(val phone: String, var nc: String?, var birthOk: Boolean, val exp: Instant) { var tries = 0 }

class Bank(val seed: JsonObject) {
    private val rnd = SecureRandom()
    private val secret = seed.s("secret") ?: "stub-secret"
    val people = seed.arr("people").map { Person(it.s("phone")!!, it.s("nationalCode")!!, it.s("birthDate")!!, it.s("firstName")!!, it.s("lastName")!!, it.s("fatherName")) }.associateBy { it.phone }
    val categories = seed.arr("categories")
    val bankAccounts = seed.arr("bankAccounts")
    val ads = seed.arr("ads")
    val rewards = seed.arr("rewards")
    val terms = seed.obj("terms")!!
    var release = seed.obj("release")!!
    val accounts = mutableListOf<Account>()
    val entries = mutableListOf<Entry>()
    val settlements = mutableListOf<Settlement>()
    val notifs = mutableListOf<Notif>()
    val vouchers = mutableListOf<Voucher>()
    val claims = mutableMapOf<String, Voucher?>()           // "accountId|rewardId" → coupon issued (null: wallet credit)
    val sessions = mutableListOf<Sess>()
    val otps = mutableMapOf<String, Code>()                 // phone → registration OTP
    val deviceCodes = mutableMapOf<String, Code>()          // "accountId|deviceId" → new-device code
    val temps = mutableMapOf<String, Temp>()
    val shebaChecks = mutableMapOf<String, Pair<Account, String>>()
    val idem = mutableMapOf<String, Pair<JsonObject, JsonObject>>()   // key → (request body, answer data)
    var onDeposit: (Entry) -> Unit = {}
    private var seeding = true
    private var n = 0

    init {
        val now = Instant.now()
        for (a in seed.arr("accounts")) {
            val p = people[a.s("phone")]
            val acct = Account(id(), a.s("phone")!!, a.s("pin"), a.s("card")!!, p?.nc, now - Duration.ofDays(400))
            acct.balance = a.l("openingRial") ?: 0
            a.obj("merchant")?.let { m ->
                acct.merchant = Merchant(id(), m.s("code")!!, m.s("storeName")!!, m.s("categoryId"), m.s("status") ?: "ACTIVE",
                    m.s("sheba")!!, now - Duration.ofDays(m.l("daysAgo") ?: 90), m.obj("schedule") ?: JsonObject(emptyMap()))
            }
            accounts += acct
        }
        fun ago(o: JsonObject) = now - Duration.ofDays(o.l("daysAgo") ?: 0) - Duration.ofMinutes(o.l("minutesAgo") ?: 0)
        for (h in seed.arr("history").sortedBy { ago(it) }) when (h.s("op")) {
            "customerPay" -> customerPay(merchantByCode(h.s("to")!!)!!, h.l("rial")!!, ago(h))
            "pay" -> merchantPay(merchantByCode(h.s("from")!!)!!, merchantByCode(h.s("to")!!)!!, h.l("rial")!!, h.s("description"), ago(h))
            "settle" -> settle(merchantByCode(h.s("merchant")!!)!!, h.l("rial")!!, ago(h), h.b("auto") == true)
        }
        for (v in seed.arr("vouchers")) vouchers += Voucher(id(), v.s("code")!!, v.l("valueRial")!!, v.s("title")!!, v.s("kind") ?: "GIFT",
            v.s("issuer")?.let { merchantByCode(it) }, v.s("owner")?.let { byPhone(it) }, v.s("categoryId"),
            v.arr("acceptedMerchants").map { it.s("code")!! }, ago(v), v.l("expiresInDays")?.let { now + Duration.ofDays(it) })
        for (x in seed.arr("notifications")) notifs += Notif(id(), byPhone(x.s("to")!!)!!, x.s("type")!!, x.s("title")!!, x.s("body")!!, null, ago(x))
        seeding = false
    }

    // ── ids, codes, formats ──
    fun id() = "id" + (++n).toString().padStart(5, '0') + "-" + token(6).lowercase()
    fun token(len: Int) = (1..len).map { ALNUM[rnd.nextInt(ALNUM.length)] }.joinToString("")
    fun digits(len: Int) = (1..len).map { '0' + rnd.nextInt(10) }.joinToString("")
    private fun newRef(at: Instant): String {
        while (true) {
            val r = "TRN-" + DateTimeFormatter.ofPattern("yyMMdd").format(at.atZone(TZ)) + "-" + digits(6)
            if (entries.none { it.ref.startsWith(r) }) return r
        }
    }
    fun sign(r: JsonObject): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val text = listOf("reference", "amount", "createdAt", "payerIxlezaCode", "payeeIxlezaCode").joinToString("|") { r.s(it).orEmpty() }
        return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
    }
    fun sha256(s: String) = sha256(s.toByteArray())
    fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    fun byPhone(phone: String) = accounts.find { it.phone == phone }
    fun merchantByCode(code: String) = accounts.find { it.merchant?.code.equals(code, true) }
    fun person(a: Account) = people[a.phone]
    fun displayName(a: Account) = a.merchant?.storeName ?: person(a)?.let { "${it.first} ${it.last.take(1)}." } ?: mask(a.phone)
    fun categoryName(id: String?) = categories.find { it.s("id") == id }?.s("name")

    // ── the ledger ──
    private fun post(a: Account, type: String, dir: String, amount: Long, at: Instant, ref: String, desc: String?, rail: String, other: Account?,
                     payer: Account?, payee: Account?, payerName: String? = null, payeeName: String? = null): Entry {
        if (dir == "DEBIT" && a.balance < amount) fail(400, "INSUFFICIENT_BALANCE", "موجودی کیف پول کافی نیست")
        a.balance += if (dir == "CREDIT") amount else -amount
        val e = Entry(id(), ref, a, type, dir, amount, a.balance, at, desc, rail, other,
            payerName ?: payer?.let { displayName(it) }, payer?.merchant?.code ?: payer?.let { maskCard(it.card) },
            payeeName ?: payee?.let { displayName(it) }, payee?.merchant?.code, payer?.let { maskCard(it.card) })
        entries += e
        if (dir == "CREDIT" && a.merchant != null && !seeding) {
            notify(a, "PAYMENT_RECEIVED", "دریافت وجه", "${toman(amount)} تومان${e.payerCard?.let { " از کارت $it" } ?: ""} به صندوق شما واریز شد",
                """{"reference":"${e.ref}","amountRial":$amount}""")
            onDeposit(e)
        }
        return e
    }

    fun customerPay(to: Account, amount: Long, at: Instant = Instant.now(), from: Account = customer()): Entry {
        checkPayee(to, from, amount)
        val ref = newRef(at)
        post(from, "PAYMENT", "DEBIT", amount, at, ref, "پرداخت به ${to.merchant!!.storeName}", "QR", to, from, to)
        return post(to, "PAYMENT", "CREDIT", amount, at, ref, "دریافت از مشتری", "QR", from, from, to)
    }

    fun merchantPay(from: Account, to: Account, amount: Long, desc: String?, at: Instant = Instant.now()): Entry {
        checkPayee(to, from, amount)
        if (from.balance < amount) fail(400, "INSUFFICIENT_BALANCE", "موجودی کیف پول کافی نیست")
        val ref = newRef(at)
        val out = post(from, "MERCHANT_PURCHASE", "DEBIT", amount, at, ref, desc ?: "پرداخت به ${to.merchant!!.storeName}", "MERCHANT_PURCHASE", to, from, to)
        post(to, "MERCHANT_PURCHASE", "CREDIT", amount, at, "$ref-IN", desc ?: "دریافت از ${from.merchant?.storeName ?: "کاربر کارنیلا"}", "MERCHANT_PURCHASE", from, from, to)
        return out
    }

    fun checkPayee(to: Account, from: Account, amount: Long) {
        if (amount <= 0) fail(400, "INVALID_AMOUNT", "مبلغ نامعتبر است")
        if (to.merchant?.status != "ACTIVE") fail(400, "MERCHANT_NOT_ACTIVE", "این پذیرنده فعال نیست")
        if (to === from) fail(400, "SELF_PAYMENT", "پرداخت به فروشگاه خودتان ممکن نیست")
    }

    fun settle(a: Account, amount: Long, at: Instant = Instant.now(), auto: Boolean = false): Settlement {
        val m = a.merchant!!
        val desc = (if (auto) "تسویه خودکار" else "تسویه دستی") + " به ${maskSheba(m.sheba)}"
        val e = post(a, "SETTLEMENT", "DEBIT", amount, at, "STL-" + digits(10), desc, "PAYA", null, a, null, payeeName = bankName(m.sheba))
        val s = Settlement(id(), e.ref, a, amount, at, digits(12), desc)
        e.bankRef = s.bankRef
        settlements += s
        if (!seeding) notify(a, "SETTLEMENT", "تسویه انجام شد", "${toman(amount)} تومان به حساب ${maskSheba(m.sheba)} واریز شد", """{"reference":"${e.ref}"}""")
        return s
    }

    fun credit(a: Account, type: String, amount: Long, desc: String, payerName: String): Entry =
        post(a, type, "CREDIT", amount, Instant.now(), newRef(Instant.now()), desc, "WALLET", null, null, a, payerName = payerName)

    fun notify(a: Account, type: String, title: String, body: String, data: String? = null) {
        notifs += Notif(id(), a, type, title, body, data, Instant.now())
    }

    fun customer() = accounts.first { it.merchant == null && it.pin != null }

    // ── auth ──
    fun checkPin(a: Account, pin: String) {
        val now = Instant.now()
        a.lockedUntil?.let { if (it > now) fail(423, "AUTH_PIN_LOCKED", "رمز حساب قفل شده است — ${fa(minutesLeft(it))} دقیقه دیگر تلاش کنید") }
        if (a.pin == pin) { a.fails = 0; return }
        if (++a.fails >= 5) {
            a.fails = 0; a.lockedUntil = now + Duration.ofMinutes(15)
            fail(423, "AUTH_PIN_LOCKED", "رمز ۵ بار اشتباه وارد شد؛ حساب ۱۵ دقیقه قفل شد")
        }
        fail(400, "AUTH_INVALID_PIN", "رمز نادرست است — ${fa(5 - a.fails)} تلاش دیگر باقی است")
    }
    fun minutesLeft(t: Instant) = ((Duration.between(Instant.now(), t).seconds + 59) / 60).toInt()

    fun issue(a: Account, device: String): Sess =
        Sess(a, device, "at_" + token(32), Instant.now() + Duration.ofMinutes(30), "rt_" + token(40)).also { sessions += it; a.devices += device }

    fun session(authorization: String?): Sess {
        val t = authorization?.removePrefix("Bearer ")?.trim()
        return sessions.find { it.access == t && !it.revoked && it.accessExp > Instant.now() }
            ?: fail(401, "AUTH_TOKEN_INVALID", "نشست شما به پایان رسید؛ لطفاً دوباره وارد شوید")
    }

    fun refresh(rt: String?): Sess {
        val s = sessions.find { it.refresh == rt && !it.revoked } ?: fail(401, "AUTH_REFRESH_INVALID", "نشست شما به پایان رسید؛ لطفاً دوباره وارد شوید")
        s.access = "at_" + token(32); s.accessExp = Instant.now() + Duration.ofMinutes(30); s.refresh = "rt_" + token(40)
        return s
    }

    fun temp(token: String, phone: String): Temp = temps[token]?.takeIf { it.phone == phone && it.exp > Instant.now() }
        ?: fail(401, "TEMP_TOKEN_INVALID", "مهلت این مرحله تمام شده — از ابتدا شروع کنید")
    fun putTemp(t: Temp): String = ("tmp_" + token(24)).also { temps[it] = t }
    /** A step passed: the old temp token is spent, a new one carries the state on. */
    fun rotate(token: String, t: Temp): String { temps.remove(token); t.tries = 0; return putTemp(t) }

    /** A wrong answer in a registration step: two more tries, then the token is spent and the flow restarts. */
    fun wrongStep(token: String, t: Temp, code: String, msg: String): Nothing {
        if (++t.tries >= 3) { temps.remove(token); fail(403, "TOO_MANY_ATTEMPTS", "تلاش‌های ناموفق زیاد شد — از ابتدا شروع کنید") }
        fail(400, code, msg)
    }

    // ── reading helpers ──
    fun maskCard(c: String) = c.take(6) + "******" + c.takeLast(4)
    fun mask(phone: String) = phone.take(4) + "***" + phone.takeLast(4)
    fun maskSheba(s: String) = s.take(4) + "…" + s.takeLast(4)
    fun bankName(sheba: String) = mapOf("017" to "بانک ملی ایران", "012" to "بانک ملت", "054" to "بانک پارسیان", "056" to "بانک سامان",
        "016" to "بانک کشاورزی", "062" to "بانک آینده")[sheba.drop(4).take(3)] ?: "بانک"
    fun shebaValid(s: String) = Regex("^IR\\d{24}$").matches(s) &&
        java.math.BigInteger(s.drop(4) + "1827" + s.substring(2, 4)).mod(java.math.BigInteger.valueOf(97)).toInt() == 1
    fun ncValid(nc: String): Boolean {
        if (!Regex("^\\d{10}$").matches(nc) || nc.toSet().size == 1) return false
        val r = (0..8).sumOf { (nc[it] - '0') * (10 - it) } % 11
        return nc[9] - '0' == if (r < 2) r else 11 - r
    }
}

// ── Persian text ──
fun fa(v: Any) = v.toString().map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")
fun toman(rial: Long) = fa("%,d".format(rial / 10).replace(',', '٬'))
fun latin(s: String) = s.map { c -> when (c) { in '۰'..'۹' -> '0' + (c - '۰'); in '٠'..'٩' -> '0' + (c - '٠'); else -> c } }.joinToString("")

/** Gregorian → Jalali (y, m, d). */
fun jalali(d: LocalDate): IntArray {
    val gdm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
    val gy2 = if (d.monthValue > 2) d.year + 1 else d.year
    var days = 355666 + 365 * d.year + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + d.dayOfMonth + gdm[d.monthValue - 1]
    var jy = -1595 + 33 * (days / 12053); days %= 12053
    jy += 4 * (days / 1461); days %= 1461
    if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365 }
    return if (days < 186) intArrayOf(jy, 1 + days / 31, 1 + days % 31) else intArrayOf(jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30)
}
fun jalaliLabel(t: Instant) = jalali(t.atZone(TZ).toLocalDate()).let { "%d/%02d/%02d".format(it[0], it[1], it[2]) }

/** An amount in Persian words, e.g. 1500 → «یک هزار و پانصد». */
fun words(n: Long): String {
    if (n == 0L) return "صفر"
    val one = listOf("", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه")
    val teen = listOf("ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده")
    val ten = listOf("", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود")
    val hund = listOf("", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد")
    fun three(x: Int) = listOf(hund[x / 100], if (x % 100 in 10..19) teen[x % 100 - 10] else ten[x % 100 / 10],
        if (x % 100 in 10..19) "" else one[x % 10]).filter { it.isNotEmpty() }.joinToString(" و ")
    val scale = listOf("", " هزار", " میلیون", " میلیارد", " هزار میلیارد")
    return generateSequence(n) { it / 1000 }.takeWhile { it > 0 }.mapIndexed { i, g -> (g % 1000).toInt() to scale[i] }
        .filter { it.first > 0 }.map { three(it.first) + it.second }.toList().reversed().joinToString(" و ")
}
