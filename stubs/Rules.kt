// Stand-in for the merchant API server (tests and local runs): the rules of StubServer's requests —
// login, registration, payments, settlements, vouchers and rewards — applied to the in-memory Bank.
package stubs

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

object Auth {
    fun check(b: Bank, phone: String): JsonObject {
        val a = b.byPhone(phone)
        val lock = a?.lockedUntil?.takeIf { it > Instant.now() }
        return j("exists" to (a != null), "hasPin" to (a?.pin != null), "pinLocked" to (lock != null), "pinLockMinutes" to (lock?.let { b.minutesLeft(it) } ?: 0))
    }

    fun otpSend(b: Bank, phone: String): JsonObject {
        val now = Instant.now()
        b.otps[phone]?.let { val wait = 60 - Duration.between(it.sentAt, now).seconds; if (wait > 0) fail(429, "OTP_COOLDOWN", "${fa(wait)} ثانیه دیگر دوباره درخواست کنید") }
        val c = Code(b.digits(6), now + Duration.ofMinutes(2), now).also { b.otps[phone] = it }
        return j("message" to "کد تأیید به ${b.mask(phone)} پیامک شد", "devOtp" to c.value, "cooldown" to 60)
    }

    fun otpVerify(b: Bank, phone: String, code: String): JsonObject {
        val c = b.otps[phone] ?: fail(400, "OTP_NOT_SENT", "ابتدا کد تأیید را درخواست کنید")
        if (c.exp < Instant.now()) { b.otps.remove(phone); fail(400, "OTP_EXPIRED", "کد تأیید منقضی شده — دوباره درخواست کنید") }
        if (c.value != latin(code)) { if (++c.tries >= 5) b.otps.remove(phone); fail(400, "OTP_INVALID", "کد تأیید نادرست است") }
        b.otps.remove(phone)
        return j("tempToken" to b.putTemp(Temp(phone, null, false, Instant.now() + Duration.ofMinutes(15))))
    }

    /** Birth date (Jalali, or Gregorian converted) checked against the civil registry entry of the phone. */
    fun identity(b: Bank, phone: String, birth: String, token: String): JsonObject {
        val t = b.temp(token, phone)
        val p = b.people[phone] ?: fail(404, "IDENTITY_NOT_FOUND", "اطلاعات هویتی این شماره در ثبت‌احوال یافت نشد")
        if (ymd(birth) == null || ymd(birth) != ymd(p.birth)) b.wrongStep(token, t, "IDENTITY_MISMATCH", "تاریخ تولد با اطلاعات ثبت‌احوال مطابقت ندارد")
        t.birthOk = true
        return j("message" to "هویت شما تأیید شد", "identity" to j("firstName" to p.first, "lastName" to p.last, "fatherName" to p.father), "tempToken" to b.rotate(token, t))
    }
    private fun ymd(s: String): List<Int>? {
        val n = latin(s).split(Regex("\\D+")).filter { it.isNotEmpty() }.map { it.toInt() }
        if (n.size != 3) return null
        return if (n[0] > 1700) runCatching { jalali(LocalDate.of(n[0], n[1], n[2])).toList() }.getOrNull() else n
    }

    /** The national code must be valid and belong to the phone's owner (as the registry says). */
    fun nationalId(b: Bank, phone: String, nc: String, token: String): JsonObject {
        val t = b.temp(token, phone)
        if (!b.ncValid(nc)) b.wrongStep(token, t, "NATIONAL_CODE_INVALID", "کد ملی معتبر نیست")
        if (b.people[phone]?.nc != nc) b.wrongStep(token, t, "NATIONAL_CODE_MISMATCH", "این شمارهٔ همراه به نام این کد ملی نیست")
        t.nc = nc
        return j("tempToken" to b.rotate(token, t))
    }

    /** After OTP, national code and birth date: creates the account (or resets its PIN) and logs in. */
    fun pinSet(b: Bank, phone: String, pin: String, confirm: String, token: String, device: String): JsonObject {
        val t = b.temp(token, phone)
        if (t.nc == null || !t.birthOk) fail(403, "IDENTITY_REQUIRED", "ابتدا کد ملی و تاریخ تولد را تأیید کنید")
        val p = latin(pin)
        if (!Regex("^\\d{4}$").matches(p)) fail(400, "PIN_FORMAT", "رمز باید ۴ رقم باشد")
        if (p != latin(confirm)) fail(400, "PIN_MISMATCH", "رمز و تکرار آن یکی نیست")
        if (p.toSet().size == 1 || p in "0123456789" || p in "9876543210") fail(400, "PIN_WEAK", "این رمز ساده است — رمز دیگری انتخاب کنید")
        b.temps.remove(token)
        val a = b.byPhone(phone) ?: Account(b.id(), phone, null, "621986" + b.digits(10), t.nc, Instant.now()).also { b.accounts += it }
        a.pin = p; a.fails = 0; a.lockedUntil = null
        return login(b, b.issue(a, device))
    }

    /** PIN first (5 wrong → locked 15 min), then a device never seen for the account needs its SMS code. */
    fun pinVerify(b: Bank, phone: String, pin: String, lockScreen: Boolean, deviceCode: String?, device: String): Pair<Int, JsonObject> {
        val a = b.byPhone(phone) ?: fail(404, "AUTH_USER_NOT_FOUND", "حسابی با این شماره نیست")
        if (a.pin == null) fail(400, "AUTH_NO_PIN", "برای این حساب هنوز رمز تعیین نشده است")
        b.checkPin(a, latin(pin))
        if (device !in a.devices) {
            val key = "${a.id}|$device"
            val now = Instant.now()
            if (deviceCode.isNullOrBlank()) {
                val c = b.deviceCodes[key]?.takeIf { it.exp > now } ?: Code(b.digits(6), now + Duration.ofMinutes(5), now).also { b.deviceCodes[key] = it }
                val msg = "ورود از دستگاه جدید: کد تأیید به ${b.mask(phone)} پیامک شد"
                if (lockScreen) fail(403, "DEVICE_OTP_REQUIRED", msg)
                return 200 to j("deviceVerificationRequired" to true, "message" to msg, "devOtp" to c.value, "cooldown" to 60)
            }
            val c = b.deviceCodes[key]?.takeIf { it.exp > now } ?: fail(400, "DEVICE_OTP_EXPIRED", "کد تأیید منقضی شده — دوباره وارد شوید")
            if (c.value != latin(deviceCode)) { if (++c.tries >= 5) b.deviceCodes.remove(key); fail(400, "DEVICE_OTP_INVALID", "کد تأیید نادرست است") }
            b.deviceCodes.remove(key)
        }
        return 200 to login(b, b.issue(a, device))
    }

    private fun login(b: Bank, s: Sess) = j("user" to Views.user(b, s.acct), "accessToken" to s.access, "refreshToken" to s.refresh)
}

object Onboarding {
    val REQUIRED_DOCS = listOf("national_id_card", "selfie_with_id")

    /** IR + 24 digits with a valid check; matched only when the bank's owner is the caller (by national code). */
    fun sheba(b: Bank, me: Account, raw: String): JsonObject {
        val sheba = if (raw.startsWith("IR")) raw else "IR$raw"
        if (!b.shebaValid(sheba)) fail(400, "SHEBA_INVALID", "شمارهٔ شبا معتبر نیست (IR و ۲۴ رقم)")
        val acc = b.bankAccounts.find { it.s("sheba") == sheba } ?: return j("matched" to false, "message" to "این شبا در سامانهٔ بانکی یافت نشد")
        if (me.nc == null || acc.s("nationalCode") != me.nc)
            return j("matched" to false, "bankName" to b.bankName(sheba), "message" to "این شبا به نام شما نیست — شبا باید به نام شخص متقاضی باشد")
        val id = "shv_" + b.token(12)
        b.shebaChecks[id] = me to sheba
        val owner = b.people.values.find { it.nc == me.nc }
        return j("matched" to true, "verificationId" to id, "ownerName" to owner?.let { "${it.first} ${it.last}" }, "bankName" to b.bankName(sheba), "matchVia" to "NATIONAL_CODE")
    }

    fun register(b: Bank, me: Account, body: JsonObject): JsonObject {
        if (me.merchant != null) fail(409, "ALREADY_REGISTERED", "برای این حساب قبلاً درخواست پذیرندگی ثبت شده است")
        val name = body.req("storeName")
        if (name.length !in 2..60) fail(400, "VALIDATION_ERROR", "نام فروشگاه باید ۲ تا ۶۰ حرف باشد")
        if (body.req("termsHash") != b.sha256(b.terms.s("content")!!)) fail(400, "TERMS_OUTDATED", "قوانین به‌روز شده است — دوباره مطالعه و تأیید کنید")
        val sheba = latin(body.req("sheba")).uppercase().let { if (it.startsWith("IR")) it else "IR$it" }
        val check = b.shebaChecks[body.req("shebaVerificationId")]
        if (check == null || check.first !== me || check.second != sheba) fail(400, "SHEBA_NOT_VERIFIED", "مالکیت این شبا تأیید نشده است")
        if (latin(body.req("ownerNationalCode")) != me.nc) fail(400, "OWNER_MISMATCH", "کد ملی مالک با حساب شما یکی نیست")
        val category = body.s("categoryId")?.also { c -> if (b.categories.none { it.s("id") == c }) fail(400, "VALIDATION_ERROR", "صنف انتخاب‌شده معتبر نیست") }
        val docs = docs(body, REQUIRED_DOCS)
        val now = Instant.now()
        val m = Merchant(b.id(), "KRNL" + b.token(8), name, category, "PENDING_EXPERT", sheba, now,
            j("enabled" to true, "frequency" to "DAILY", "time" to "01:00", "thresholdRial" to "1000000"))
        m.docs = docs; m.vipCard = "6219861" + b.digits(9)
        me.merchant = m
        b.notify(me, "MERCHANT_STATUS", "درخواست پذیرندگی ثبت شد", "درخواست «$name» در صف بررسی کارشناس است")
        return j("message" to "درخواست پذیرندگی ثبت شد", "reservedVipCard" to j("cardNumber" to m.vipCard, "formatted" to m.vipCard!!.chunked(4).joinToString(" ")))
    }

    /** Only a rejected application; the documents asked for must all come, then it waits for review again. */
    fun resubmit(me: Account, body: JsonObject): JsonObject {
        val m = me.merchant ?: fail(404, "APPLICATION_NOT_FOUND", "درخواست پذیرندگی ثبت نشده است")
        if (m.status != "REJECTED") fail(409, "NOT_REJECTED", "درخواست شما در انتظار اصلاح مدرک نیست")
        val docs = docs(body, m.rejectedDocs)
        m.docs = m.docs.filter { d -> docs.none { it.s("type") == d.s("type") } } + docs
        m.status = "PENDING_EXPERT"; m.reason = null; m.rejectedDocs = emptyList()
        return j("message" to "مدارک دوباره ارسال شد و درخواست در صف بررسی است")
    }

    private fun docs(body: JsonObject, required: List<String>): List<JsonObject> {
        val docs = body.arr("documents").onEach { it.req("type"); it.req("dataUrl") }
        val missing = required - docs.map { it.s("type")!! }.toSet()
        if (missing.isNotEmpty()) fail(400, "DOCUMENTS_MISSING", "مدارک لازم ارسال نشده: ${missing.joinToString("، ")}")
        return docs
    }
}

object Money {
    /** A merchant code, its QR link (…/?ref=CODE, …/q/CODE) or ixleza:merchant:CODE → (kind, code). */
    fun resolve(dest: String): Pair<String, String> {
        val v = latin(dest.trim())
        Regex("[?&]ref=([0-9A-Za-z-]+)").find(v)?.let { return "QR_LINK" to it.groupValues[1].uppercase() }
        Regex("/(?:q|download)/([0-9A-Za-z-]{6,16})/?$").find(v)?.let { return "QR_LINK" to it.groupValues[1].uppercase() }
        if (v.lowercase().startsWith("ixleza:merchant:")) return "QR_URI" to v.substringAfterLast(':').uppercase()
        return "MERCHANT_CODE" to v.uppercase().replace(" ", "").let { if (it.startsWith("KRNL")) it.replace("-", "") else it }
    }

    private fun payee(b: Bank, me: Account, dest: String, amount: Long): Account {
        val to = b.merchantByCode(resolve(dest).second) ?: fail(404, "MERCHANT_NOT_FOUND", "پذیرنده‌ای با این کد پیدا نشد")
        b.checkPayee(to, me, amount)
        return to
    }

    fun scan(b: Bank, me: Account, dest: String, amount: Long): JsonObject {
        val m = payee(b, me, dest, amount).merchant!!
        return j("resolution" to j("kind" to resolve(dest).first, "input" to dest, "merchantCode" to m.code), "recipientType" to "MERCHANT",
            "recipientName" to m.storeName, "merchant" to j("name" to m.storeName, "category" to b.categoryName(m.categoryId), "verified" to true,
                "code" to m.code, "dateJoined" to m.createdAt), "amount" to amount.toString(), "fee" to "0", "total" to amount.toString())
    }

    fun pay(b: Bank, me: Account, body: JsonObject): JsonObject {
        val amount = body.l("amount") ?: fail(400, "INVALID_AMOUNT", "مبلغ نامعتبر است")
        val to = payee(b, me, body.req("destination"), amount)
        b.checkPin(me, latin(body.s("pin") ?: fail(400, "PIN_REQUIRED", "رمز دوم لازم است")))
        val e = b.merchantPay(me, to, amount, body.s("description"))
        e.geo = body.obj("geo")
        return j("reference" to e.ref, "status" to "COMPLETED", "amount" to amount.toString())
    }

    fun settle(b: Bank, me: Account, text: String): Settlement {
        val amount = latin(text).toLongOrNull() ?: fail(400, "INVALID_AMOUNT", "مبلغ نامعتبر است")
        if (amount < MIN_SETTLEMENT) fail(400, "SETTLEMENT_BELOW_MINIMUM", "حداقل مبلغ تسویه ${toman(MIN_SETTLEMENT)} تومان است")
        if (amount > me.balance) fail(400, "SETTLEMENT_EXCEEDS_UNSETTLED", "مبلغ از موجودی قابل تسویه بیشتر است")
        return b.settle(me, amount)
    }

    /** The voucher's owner, or the merchant where it is used, redeems it; the value goes to that merchant. */
    fun redeem(b: Bank, me: Account, body: JsonObject): JsonObject {
        val v = b.vouchers.find { it.code.equals(latin(body.req("voucherCode")), true) } ?: fail(404, "VOUCHER_NOT_FOUND", "کوپنی با این کد پیدا نشد")
        val at = b.merchantByCode(latin(body.req("merchantCode"))) ?: fail(404, "MERCHANT_NOT_FOUND", "پذیرنده‌ای با این کد پیدا نشد")
        if (me !== v.owner && me !== at) fail(403, "VOUCHER_FORBIDDEN", "این کوپن متعلق به شما نیست")
        when (v.status(Instant.now())) {
            "USED" -> fail(409, "VOUCHER_USED", "این کوپن قبلاً استفاده شده است")
            "EXPIRED" -> fail(400, "VOUCHER_EXPIRED", "مهلت استفاده از این کوپن تمام شده است")
        }
        val m = at.merchant!!
        if (m.status != "ACTIVE") fail(400, "MERCHANT_NOT_ACTIVE", "این پذیرنده فعال نیست")
        val accepted = if (v.accepted.isNotEmpty()) m.code in v.accepted else v.categoryId == null || v.categoryId == m.categoryId
        if (!accepted) fail(400, "VOUCHER_NOT_ACCEPTED", "این کوپن در این فروشگاه پذیرفته نمی‌شود")
        val amount = body.s("amount")?.let { latin(it).toLongOrNull() ?: 0 } ?: v.value
        if (amount <= 0 || amount > v.value) fail(400, "INVALID_AMOUNT", "مبلغ باید بین ۱ و اعتبار کوپن باشد")
        val e = b.credit(at, "VOUCHER_REDEEM", amount, "استفاده از کوپن ${v.code}", v.title)
        v.usedAt = e.at; v.usedEntry = e; v.usedBy = at
        return j("reference" to e.ref, "amount" to amount.toString(), "message" to "کوپن استفاده شد؛ ${toman(amount)} تومان به حساب ${m.storeName} افزوده شد")
    }

    /** A completed reward, once: a coupon voucher for the merchant, or a wallet credit. */
    fun claim(b: Bank, me: Account, id: String): JsonObject {
        val r = b.rewards.find { it.s("id") == id } ?: fail(404, "REWARD_NOT_FOUND", "جایزه یافت نشد")
        val key = "${me.id}|$id"
        if (key in b.claims) fail(409, "REWARD_ALREADY_CLAIMED", "این جایزه قبلاً دریافت شده است")
        if (Views.counted(b, me).size < r.l("threshold")!!) fail(400, "REWARD_NOT_COMPLETED", "شرط این جایزه هنوز کامل نشده است")
        val rial = r.l("amountToman")!! * 10
        val now = Instant.now()
        b.claims[key] = if (r.s("rewardKind") == "WALLET_CREDIT") null.also { b.credit(me, "REWARD", rial, "جایزهٔ «${r.s("title")}»", "کارنیلا") }
        else Voucher(b.id(), "RW" + b.token(8), rial, r.s("title")!!, "COUPON", null, me, r.s("redeemCategoryId"), emptyList(), now,
            now + Duration.ofDays(r.l("couponDays") ?: 30)).also { b.vouchers += it }
        return j("kind" to (r.s("rewardKind") ?: "COUPON"))
    }
}
