// Stand-in for the merchant API server (tests and local runs): the rules of StubServer's requests —
// login, registration, payments, settlements, vouchers and rewards — applied to the in-memory Bank.
package stubs

import java.math.BigDecimal
import java.math.RoundingMode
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

    /** A new 6-digit code (valid 2 minutes) at most once a minute per phone; the code is returned as devOtp. */
    fun otpSend(b: Bank, phone: String): JsonObject {
        val now = Instant.now()
        b.otps[phone]?.let { val wait = 60 - Duration.between(it.sentAt, now).seconds; if (wait > 0) fail(429, "OTP_COOLDOWN", "${fa(wait)} ثانیه دیگر دوباره درخواست کنید") }
        val c = Code(b.digits(6), now + Duration.ofMinutes(2), now).also { b.otps[phone] = it }
        return j("message" to "کد تأیید به ${b.mask(phone)} پیامک شد", "devOtp" to c.value, "cooldown" to 60)
    }

    fun otpVerify(b: Bank, phone: String, code: String): JsonObject {
        val c = b.otps[phone] ?: fail(400, "OTP_NOT_SENT", "ابتدا کد تأیید را درخواست کنید")
        if (c.exp < Instant.now()) fail(400, "OTP_EXPIRED", "کد تأیید منقضی شده — دوباره درخواست کنید")
        if (c.value != latin(code)) fail(400, "OTP_INVALID", "کد تأیید نادرست است")
        b.otps.remove(phone)
        return j("tempToken" to b.putTemp(Temp(phone, Instant.now() + Duration.ofMinutes(15))))
    }

    /** The birth date (Jalali, or Gregorian) must be the one the civil registry has for the phone's owner. */
    fun identity(b: Bank, phone: String, birth: String, token: String): JsonObject {
        val t = b.temp(token, phone)
        val p = b.person(phone) ?: fail(404, "IDENTITY_NOT_FOUND", "اطلاعات هویتی این شماره یافت نشد")
        if (ymd(birth) == null || ymd(birth) != ymd(p.birth)) fail(400, "IDENTITY_MISMATCH", "تاریخ تولد با اطلاعات ثبت‌احوال مطابقت ندارد")
        t.birthOk = true
        return j("message" to "هویت شما تأیید شد", "identity" to j("firstName" to p.first, "lastName" to p.last, "fatherName" to p.father), "tempToken" to b.rotate(token, t))
    }
    private fun ymd(s: String): List<Int>? {
        val n = latin(s).split(Regex("\\D+")).filter { it.isNotEmpty() }.map { it.toInt() }
        return if (n.size != 3) null else if (n[0] > 1700) runCatching { jalali(LocalDate.of(n[0], n[1], n[2])) }.getOrNull() else n
    }

    /** A valid national code that belongs to the phone's owner. */
    fun nationalId(b: Bank, phone: String, nc: String, token: String): JsonObject {
        val t = b.temp(token, phone)
        if (!b.ncValid(nc)) fail(400, "NATIONAL_CODE_INVALID", "کد ملی معتبر نیست")
        if (b.person(phone)?.nc != nc) fail(400, "NATIONAL_CODE_MISMATCH", "این شمارهٔ همراه به نام این کد ملی نیست")
        t.nc = nc
        return j("tempToken" to b.rotate(token, t))
    }

    /** After OTP, national code and birth date: creates the account (or resets its PIN), trusts this device, logs in. */
    fun pinSet(b: Bank, phone: String, pin: String, confirm: String, token: String, device: String): JsonObject {
        val t = b.temp(token, phone)
        if (t.nc == null || !t.birthOk) fail(403, "IDENTITY_REQUIRED", "ابتدا کد ملی و تاریخ تولد را تأیید کنید")
        val p = latin(pin)
        if (!Regex("\\d{4}").matches(p)) fail(400, "PIN_FORMAT", "رمز باید ۴ رقم باشد")
        if (p != latin(confirm)) fail(400, "PIN_MISMATCH", "رمز و تکرار آن یکی نیست")
        if (p.toSet().size == 1 || p in "0123456789" || p in "9876543210") fail(400, "PIN_WEAK", "این رمز ساده است — رمز دیگری انتخاب کنید")
        b.temps.remove(token)
        val a = b.byPhone(phone) ?: Account(b.id(), phone, null, "621986" + b.digits(10), t.nc, Instant.now()).also { b.accounts += it }
        a.pin = p; a.fails = 0; a.lockedUntil = null
        return login(b, b.issue(a, device))
    }

    /**
     * The PIN first; then a device never seen for the account needs the code sent to the phone: without deviceCode the
     * answer is deviceVerificationRequired with the code as devOtp (DEVICE_OTP_REQUIRED when lockScreenUnlock is set).
     */
    fun pinVerify(b: Bank, phone: String, pin: String, lockScreen: Boolean, deviceCode: String?, device: String): JsonObject {
        val a = b.byPhone(phone) ?: fail(404, "AUTH_USER_NOT_FOUND", "حسابی با این شماره نیست")
        if (a.pin == null) fail(400, "AUTH_NO_PIN", "برای این حساب هنوز رمز تعیین نشده است")
        b.checkPin(a, pin)
        val key = "${a.id}|$device"
        val now = Instant.now()
        if (device !in a.devices && deviceCode.isNullOrBlank()) {
            val c = b.deviceCodes[key]?.takeIf { it.exp > now } ?: Code(b.digits(6), now + Duration.ofMinutes(5), now).also { b.deviceCodes[key] = it }
            val msg = "ورود از دستگاه جدید: کد تأیید به ${b.mask(phone)} پیامک شد"
            if (lockScreen) fail(403, "DEVICE_OTP_REQUIRED", msg)
            return j("deviceVerificationRequired" to true, "message" to msg, "devOtp" to c.value, "cooldown" to 60)
        }
        if (device !in a.devices) {
            val c = b.deviceCodes[key]?.takeIf { it.exp > now } ?: fail(400, "DEVICE_OTP_EXPIRED", "کد تأیید منقضی شده — دوباره وارد شوید")
            if (c.value != latin(deviceCode!!)) fail(400, "DEVICE_OTP_INVALID", "کد تأیید نادرست است")
            b.deviceCodes.remove(key)
        }
        return login(b, b.issue(a, device))
    }

    private fun login(b: Bank, s: Sess) = j("user" to Views.user(b, s.acct), "accessToken" to s.access, "refreshToken" to s.refresh)
}

object Onboarding {
    /** IR + 24 digits with a valid check digit pair; matched only when the bank account's owner is the caller. */
    fun sheba(b: Bank, me: Account, raw: String): JsonObject {
        val sheba = if (raw.startsWith("IR")) raw else "IR$raw"
        if (!b.shebaValid(sheba)) fail(400, "SHEBA_INVALID", "شمارهٔ شبا معتبر نیست (IR و ۲۴ رقم)")
        val acc = b.bankAccounts.find { it.s("sheba") == sheba } ?: return j("matched" to false, "message" to "این شبا در سامانهٔ بانکی یافت نشد")
        if (acc.s("nationalCode") != me.nc) return j("matched" to false, "bankName" to b.bankName(sheba), "message" to "این شبا به نام شما نیست")
        val id = "shv_" + b.token(12)
        b.shebaChecks[id] = me to sheba
        val p = b.person(me.phone)
        return j("matched" to true, "verificationId" to id, "ownerName" to p?.let { "${it.first} ${it.last}" }, "bankName" to b.bankName(sheba), "matchVia" to "NATIONAL_CODE")
    }

    fun register(b: Bank, me: Account, body: JsonObject): JsonObject {
        if (me.merchant != null) fail(409, "ALREADY_REGISTERED", "برای این حساب قبلاً درخواست پذیرندگی ثبت شده است")
        val name = body.req("storeName")
        if (name.length !in 2..60) fail(400, "VALIDATION_ERROR", "نام فروشگاه باید ۲ تا ۶۰ حرف باشد")
        if (body.req("termsHash") != Views.termsHash(b)) fail(400, "TERMS_OUTDATED", "قوانین به‌روز شده است — دوباره تأیید کنید")
        val sheba = latin(body.req("sheba")).uppercase().let { if (it.startsWith("IR")) it else "IR$it" }
        if (b.shebaChecks[body.req("shebaVerificationId")] != (me to sheba)) fail(400, "SHEBA_NOT_VERIFIED", "مالکیت این شبا تأیید نشده است")
        if (latin(body.req("ownerNationalCode")) != me.nc) fail(400, "OWNER_MISMATCH", "کد ملی مالک با حساب شما یکی نیست")
        val cat = body.s("categoryId")?.also { if (b.category(it) == null) fail(400, "VALIDATION_ERROR", "صنف معتبر نیست") }
        val m = Merchant(b.id(), "KRNL" + b.token(8), name, cat, "PENDING_EXPERT", sheba, Instant.now(), j("enabled" to true, "thresholdRial" to "1000000"))
        m.docs = docs(body, listOf("national_id_card", "selfie_with_id"))
        me.merchant = m
        b.notify(me, "MERCHANT_STATUS", "درخواست پذیرندگی ثبت شد", "درخواست «$name» در صف بررسی کارشناس است")
        val card = "6219861" + b.digits(9)
        return j("message" to "درخواست پذیرندگی ثبت شد", "reservedVipCard" to j("cardNumber" to card, "formatted" to card.chunked(4).joinToString(" ")))
    }

    /** Only a rejected application: every document asked for must come; then it waits for review again. */
    fun resubmit(me: Account, body: JsonObject): JsonObject {
        val m = me.merchant ?: fail(404, "APPLICATION_NOT_FOUND", "درخواست پذیرندگی ثبت نشده است")
        if (m.status != "REJECTED") fail(409, "NOT_REJECTED", "درخواست شما در انتظار اصلاح مدرک نیست")
        val docs = docs(body, m.rejectedDocs)
        m.docs = m.docs.filter { d -> docs.none { it.s("type") == d.s("type") } } + docs
        m.status = "PENDING_EXPERT"; m.reason = null; m.rejectedDocs = listOf()
        return j("message" to "مدارک دوباره ارسال شد")
    }

    private fun docs(body: JsonObject, required: List<String>): List<JsonObject> {
        val docs = body.arr("documents").onEach { it.req("type"); it.req("dataUrl") }
        val missing = required - docs.map { it.s("type") }.toSet()
        if (missing.isNotEmpty()) fail(400, "DOCUMENTS_MISSING", "مدارک لازم ارسال نشده: ${missing.joinToString("، ")}")
        return docs
    }
}

object Money {
    /** A merchant code, its QR link (…/?ref=CODE, …/q/CODE) or ixleza:merchant:CODE → (kind, code). */
    fun resolve(dest: String): Pair<String, String> {
        val v = latin(dest)
        (Regex("[?&]ref=([0-9A-Za-z-]+)").find(v) ?: Regex("/q/([0-9A-Za-z-]{6,16})/?$").find(v))?.let { return "QR_LINK" to it.groupValues[1].uppercase() }
        if (v.lowercase().startsWith("ixleza:merchant:")) return "QR_URI" to v.substringAfterLast(':').uppercase()
        return "MERCHANT_CODE" to v.uppercase().replace(" ", "").let { if (it.startsWith("KRNL")) it.replace("-", "") else it }
    }
    private fun payee(b: Bank, me: Account, dest: String, amount: Long) =
        (b.merchant(resolve(dest).second) ?: fail(404, "MERCHANT_NOT_FOUND", "پذیرنده‌ای با این کد پیدا نشد")).also { b.checkPayee(it, me, amount) }

    /** The payee's category takes feePercentage of the amount (whole rial), paid by the payer beside it. */
    private fun fee(b: Bank, to: Account, amount: Long) = (b.category(to.merchant!!.categoryId)?.s("feePercentage")?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
        .multiply(BigDecimal(amount)).divide(BigDecimal(100), 0, RoundingMode.HALF_UP).toLong()

    fun scan(b: Bank, me: Account, dest: String, amount: Long): JsonObject {
        val to = payee(b, me, dest, amount)
        val m = to.merchant!!
        val fee = fee(b, to, amount)
        return j("resolution" to j("kind" to resolve(dest).first, "input" to dest, "merchantCode" to m.code), "recipientType" to "MERCHANT",
            "recipientName" to m.storeName, "merchant" to j("name" to m.storeName, "category" to b.category(m.categoryId)?.s("name"), "verified" to true,
                "code" to m.code, "dateJoined" to m.createdAt), "amount" to "$amount", "fee" to "$fee", "total" to "${amount + fee}")
    }

    /** The second PIN is checked when one comes (none after a fingerprint); amount and fee move from the payer's wallet, the amount to the payee's. */
    fun pay(b: Bank, me: Account, body: JsonObject): JsonObject {
        val amount = body.l("amount") ?: fail(400, "INVALID_AMOUNT", "مبلغ نامعتبر است")
        val to = payee(b, me, body.req("destination"), amount)
        body.s("pin")?.let { b.checkPin(me, it) }
        val e = b.merchantPay(me, to, amount, body.s("description"), fee = fee(b, to, amount))
        e.geo = body.obj("geo")
        return j("reference" to e.ref, "status" to "COMPLETED", "amount" to "$amount")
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
        val at = b.merchant(latin(body.req("merchantCode"))) ?: fail(404, "MERCHANT_NOT_FOUND", "پذیرنده‌ای با این کد پیدا نشد")
        val m = at.merchant!!
        if (me !== v.owner && me !== at) fail(403, "VOUCHER_FORBIDDEN", "این کوپن متعلق به شما نیست")
        if (v.status() == "USED") fail(409, "VOUCHER_USED", "این کوپن قبلاً استفاده شده است")
        if (v.status() == "EXPIRED") fail(400, "VOUCHER_EXPIRED", "مهلت استفاده از این کوپن تمام شده است")
        if (m.status != "ACTIVE") fail(400, "MERCHANT_NOT_ACTIVE", "این پذیرنده فعال نیست")
        if (if (v.accepted.isNotEmpty()) m.code !in v.accepted else v.categoryId != null && v.categoryId != m.categoryId)
            fail(400, "VOUCHER_NOT_ACCEPTED", "این کوپن در این فروشگاه پذیرفته نمی‌شود")
        val amount = body.s("amount")?.let { latin(it).toLongOrNull() ?: 0 } ?: v.value
        if (amount !in 1..v.value) fail(400, "INVALID_AMOUNT", "مبلغ بیش از اعتبار کوپن است")
        v.used = b.credit(at, "VOUCHER_REDEEM", amount, "استفاده از کوپن ${v.code}", v.title)
        return j("reference" to v.used!!.ref, "amount" to "$amount", "message" to "${toman(amount)} تومان به حساب ${m.storeName} افزوده شد")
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
        else Voucher(b.id(), "RW" + b.token(8), rial, r.s("title")!!, "COUPON", null, me, r.s("redeemCategoryId"), listOf(), now,
            now + Duration.ofDays(r.l("couponDays") ?: 30)).also { b.vouchers += it }
        return j("kind" to (r.s("rewardKind") ?: "COUPON"))
    }
}
