// Stand-in for the merchant API server (tests and local runs): the answers StubServer builds from
// the Bank's state, with the field names of the app's data classes (amounts are rial strings).
package stubs

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object Views {
    fun user(b: Bank, a: Account) = j("phone" to a.phone, "role" to a.role, "cardNumber" to a.card, "nationalCode" to a.nc,
        "nationalCodeMasked" to a.nc?.let { it.take(3) + "****" + it.takeLast(3) }, "identityVerifiedAt" to a.createdAt.takeIf { a.nc != null },
        "createdAt" to a.createdAt, "merchant" to a.merchant?.let { m ->
            j("id" to m.id, "status" to m.status, "merchantCode" to m.code, "storeName" to m.storeName, "categoryId" to m.categoryId,
                "category" to b.categories.find { it.s("id") == m.categoryId }?.let { j("name" to it.s("name"), "nameEn" to it.s("nameEn")) },
                "shebaMasked" to b.maskSheba(m.sheba), "shebaVerified" to true, "termsAcceptedAt" to m.termsAt)
        })

    fun me(b: Bank, a: Account) = j("user" to user(b, a), "wallet" to j("balance" to a.balance.toString(), "currency" to "IRR", "cardNumber" to a.card, "isVanityCard" to false))

    /** Sales are the deposits (CREDIT entries) of the ledger, by Tehran day. */
    fun dashboard(b: Bank, a: Account): JsonObject {
        val m = a.merchant!!
        val today = LocalDate.now(TZ)
        val credits = b.entries.asReversed().filter { it.acct === a && it.dir == "CREDIT" }.sortedByDescending { it.at }
        fun day(e: Entry) = e.at.atZone(TZ).toLocalDate()
        fun sum(l: List<Entry>) = l.sumOf { it.amount }.toString()
        fun series(days: Long) = (days - 1 downTo 0).map { today.minusDays(it) }.map { d ->
            credits.filter { day(it) == d }.let { j("day" to d.toString(), "count" to it.size, "volumeToman" to (it.sumOf { e -> e.amount } / 10).toString()) }
        }
        val todays = credits.filter { day(it) == today }
        val week = credits.filter { day(it) > today.minusDays(7) }
        return j("merchant" to j("storeName" to m.storeName, "merchantCode" to m.code, "status" to m.status, "category" to b.categoryName(m.categoryId),
                "accountNumber" to a.card, "accountNumberPretty" to a.card.chunked(4).joinToString(" ")),
            "todayIncome" to sum(todays), "todayCount" to todays.size, "totalBalance" to a.balance.toString(), "unsettledAmount" to a.balance.toString(),
            "pendingSettlementsAmount" to "0", "unreadNotifications" to b.notifs.count { it.acct === a && !it.read },
            "weeklySeries" to series(7), "weekIncome" to sum(week), "weekCount" to week.size, "monthlySeries" to series(30),
            "recentTransactions" to credits.take(10).map { j("id" to it.id, "reference" to it.ref, "amount" to it.amount.toString(), "createdAt" to it.at, "payerCard" to it.payerCard) })
    }

    /** type: INCOME (all deposits), SETTLEMENT, REFUND, EXPENSE, or an exact type code. */
    fun transactions(b: Bank, a: Account, page: Int, limit: Int, type: String?): JsonObject {
        val lim = limit.coerceIn(1, 100)
        val t = type?.uppercase()
        val all = b.entries.asReversed().filter { e ->
            e.acct === a && when (t) {
                null, "", "ALL" -> true
                "INCOME" -> e.dir == "CREDIT" && "REFUND" !in e.type
                "EXPENSE" -> e.dir == "DEBIT" && "SETTLE" !in e.type
                "SETTLEMENT" -> "SETTLE" in e.type
                "REFUND" -> "REFUND" in e.type
                else -> e.type == t
            }
        }.sortedByDescending { it.at }
        val pg = page.coerceAtLeast(1)
        return j("transactions" to all.drop((pg - 1) * lim).take(lim).map { e ->
            j("id" to e.id, "reference" to e.ref, "type" to e.type, "status" to "COMPLETED", "entryDirection" to e.dir, "amount" to e.amount.toString(),
                "balanceAfter" to e.balanceAfter.toString(), "description" to e.desc, "createdAt" to e.at, "completedAt" to e.at)
        }, "page" to pg, "totalPages" to maxOf(1, (all.size + lim - 1) / lim), "total" to all.size)
    }

    fun receipt(b: Bank, e: Entry): JsonObject {
        val r = j("reference" to e.ref, "amount" to e.amount.toString(), "createdAt" to e.at.toString(), "rail" to e.rail, "payerName" to e.payerName,
            "payerIxlezaCode" to e.payerCode, "payeeName" to e.payeeName, "payeeIxlezaCode" to e.payeeCode, "description" to e.desc)
        return JsonObject(r + ("sig" to JsonPrimitive(b.sign(r))))
    }

    fun detail(b: Bank, a: Account, idOrRef: String): JsonObject {
        val e = b.entries.find { it.acct === a && (it.id == idOrRef || it.ref.equals(idOrRef, true)) } ?: fail(404, "TXN_NOT_FOUND", "تراکنش یافت نشد")
        val rec = receipt(b, e)
        return j("transaction" to j("id" to e.id, "reference" to e.ref, "type" to e.type, "status" to "COMPLETED", "amount" to e.amount.toString(),
                "feeAmount" to "0", "totalAmount" to e.amount.toString(), "settlementFee" to "0".takeIf { e.type == "SETTLEMENT" }, "rail" to e.rail,
                "description" to e.desc, "payerCodeSnapshot" to e.payerCode, "payeeCodeSnapshot" to e.payeeCode, "settlementRefId" to e.bankRef,
                "createdAt" to e.at, "completedAt" to e.at, "merchant" to j("storeName" to e.payeeName)),
            "receipt" to rec, "receiptSig" to rec.s("sig"))
    }

    /** Found and, when a signature comes, signed by this server's secret over the receipt fields. */
    fun verify(b: Bank, viewer: Account, ref: String, sig: String?): JsonObject {
        val e = b.entries.filter { it.ref == ref }.let { l -> l.find { it.dir == "CREDIT" } ?: l.firstOrNull() }
            ?: return j("valid" to false, "reference" to ref, "message" to "رسیدی با این شماره یافت نشد")
        if (sig != null && sig != b.sign(receipt(b, e)))
            return j("valid" to false, "signed" to true, "reference" to ref, "message" to "امضای رسید معتبر نیست — این رسید جعلی یا دست‌کاری‌شده است")
        val payee = e.payeeCode?.let { b.merchantByCode(it) }?.merchant
        return j("valid" to true, "signed" to (sig != null), "message" to if (sig != null) "رسید معتبر و امضاشده است" else "تراکنش ثبت شده است (بدون امضا بررسی شد)",
            "belongsToViewer" to (payee != null && payee === viewer.merchant), "reference" to ref, "amount" to e.amount.toString(),
            "amountWordsFa" to words(e.amount / 10) + " تومان", "type" to e.type, "dateLabel" to fa(jalaliLabel(e.at)),
            "timeLabel" to fa(DateTimeFormatter.ofPattern("HH:mm").format(e.at.atZone(TZ))), "payerCard" to e.payerCard,
            "store" to payee?.let { j("name" to it.storeName, "code" to it.code, "category" to b.categoryName(it.categoryId)) })
    }

    fun settlement(s: Settlement) = j("id" to s.id, "reference" to s.ref, "amount" to s.amount.toString(), "status" to "COMPLETED", "settlementFee" to "0",
        "settlementRefId" to s.bankRef, "createdAt" to s.at, "completedAt" to s.at, "description" to s.desc)

    fun schedule(b: Bank, a: Account): JsonObject {
        val m = a.merchant!!
        val c = m.schedule
        val cfg = j("enabled" to (c.b("enabled") ?: false), "frequency" to (c.s("frequency") ?: "DAILY"), "dayOfWeek" to (c.l("dayOfWeek") ?: 0),
            "dayOfMonth" to (c.l("dayOfMonth") ?: 1), "time" to (c.s("time") ?: "01:00"), "thresholdRial" to (c.s("thresholdRial") ?: "0"),
            "targetSheba" to b.maskSheba(m.sheba), "settleMode" to (c.s("settleMode") ?: "FULL"), "pausedUntil" to c.s("pausedUntil"))
        val next = nextRun(cfg)
        val mine = b.settlements.filter { it.acct === a }.sortedByDescending { it.at }
        val auto = mine.filter { it.desc.startsWith("تسویه خودکار") }
        val month = mine.filter { it.at > Instant.now() - Duration.ofDays(30) }
        return j("config" to cfg, "source" to (c.s("source") ?: "CATEGORY"), "categoryName" to b.categoryName(m.categoryId), "nextRun" to next,
            "nextRunLabel" to next?.let { fa(jalaliLabel(it)) + " ساعت " + fa(cfg.s("time")!!) },
            "recentSettlements" to auto.take(5).map { j("id" to it.id, "amountRial" to it.amount.toString(), "createdAt" to it.at, "description" to it.desc) },
            "hasMore" to (auto.size > 5), "summary" to j("totalSettled30dRial" to month.sumOf { it.amount }.toString(), "settlementCount30d" to month.size,
                "avgSettlementToman" to (if (month.isEmpty()) 0 else month.sumOf { it.amount } / month.size / 10).toString()))
    }

    /** The next run of an enabled, unpaused schedule (Tehran time; dayOfWeek 0 = Saturday). */
    private fun nextRun(cfg: JsonObject): Instant? {
        if (cfg.b("enabled") != true || cfg.s("pausedUntil") != null) return null
        val (h, mi) = cfg.s("time")!!.split(":").map { it.toInt() }
        var d = LocalDate.now(TZ)
        repeat(62) {
            val t = d.atTime(h, mi).atZone(TZ).toInstant()
            val fits = when (cfg.s("frequency")) {
                "WEEKLY" -> (d.dayOfWeek.value + 1) % 7 == cfg.l("dayOfWeek")!!.toInt()
                "MONTHLY" -> d.dayOfMonth == cfg.l("dayOfMonth")!!.toInt()
                else -> true
            }
            if (fits && t > Instant.now()) return t
            d = d.plusDays(1)
        }
        return null
    }

    fun statement(b: Bank, a: Account, from: String?, to: String?, full: Boolean): JsonObject {
        val f = runCatching { LocalDate.parse(from) }.getOrNull()
        val t = runCatching { LocalDate.parse(to) }.getOrNull()
        if (f == null || t == null || t < f) fail(400, "VALIDATION_ERROR", "بازهٔ تاریخ نامعتبر است (yyyy-MM-dd، شروع پیش از پایان)")
        if (ChronoUnit.DAYS.between(f, t) > 366) fail(400, "RANGE_TOO_LONG", "بازهٔ صورت‌حساب حداکثر یک سال است")
        val rows = b.entries.asReversed().filter { it.acct === a && it.at.atZone(TZ).toLocalDate() in f..t }.sortedByDescending { it.at }
        return j("preview" to (if (full) rows else rows.take(20)).map { e ->
            val label = when (e.type) {
                "PAYMENT" -> "دریافت از مشتری"; "SETTLEMENT" -> "تسویه به حساب بانکی"; "VOUCHER_REDEEM" -> "استفاده از کوپن"; "REWARD" -> "جایزه"
                "MERCHANT_PURCHASE" -> if (e.dir == "CREDIT") "دریافت از پذیرنده" else "پرداخت به پذیرنده"; else -> e.type
            }
            j("createdAt" to e.at, "typeLabel" to label, "direction" to if (e.dir == "CREDIT") "IN" else "OUT", "amountRial" to e.amount.toString(),
                "feeRial" to "0", "statusLabel" to "موفق", "counterpartyMasked" to if (e.dir == "CREDIT") e.payerCode else e.payeeCode ?: e.payeeName,
                "reference" to e.ref)
        }, "totalIn" to rows.filter { it.dir == "CREDIT" }.sumOf { it.amount }.toString(), "totalOut" to rows.filter { it.dir == "DEBIT" }.sumOf { it.amount }.toString())
    }

    private val image = Regex("""!\[[^\]]*]\((https?://[^)\s]+)\)""")
    fun notif(n: Notif) = j("id" to n.id, "type" to n.type, "title" to n.title, "body" to n.body, "cleanBody" to n.body.replace(image, "").trim(),
        "image" to image.find(n.body)?.groupValues?.get(1), "data" to n.data, "isRead" to n.read, "createdAt" to n.at)

    fun vouchers(b: Bank, a: Account, status: String?): List<JsonObject> {
        val now = Instant.now()
        fun vm(x: Account?) = x?.let { j("id" to it.id, "storeName" to b.displayName(it), "merchantCode" to it.merchant?.code) }
        return b.vouchers.filter { (it.owner === a || it.issuer === a) && (status.isNullOrBlank() || it.status(now) == status.uppercase()) }
            .sortedByDescending { it.createdAt }.map { v ->
                j("id" to v.id, "code" to v.code, "value" to v.value.toString(), "status" to v.status(now), "usedAt" to v.usedAt,
                    "usedInTransactionId" to v.usedEntry?.id, "expiresAt" to v.expiresAt, "createdAt" to v.createdAt, "merchant" to vm(v.issuer),
                    "owner" to vm(v.owner), "title" to v.title, "kind" to v.kind, "categoryName" to b.categoryName(v.categoryId),
                    "acceptedMerchants" to v.accepted.mapNotNull { b.merchantByCode(it) }.map { vm(it) }, "usedMerchant" to vm(v.usedBy),
                    "role" to if (v.owner === a) "OWNER" else "ISSUER")
            }
    }

    /** The customer payments a reward counts. */
    fun counted(b: Bank, a: Account) = b.entries.filter { it.acct === a && it.type == "PAYMENT" && it.dir == "CREDIT" }

    fun rewards(b: Bank, a: Account): List<JsonObject> {
        val pays = counted(b, a)
        return b.rewards.map { r ->
            val th = r.l("threshold")!!.toInt()
            val key = "${a.id}|${r.s("id")}"
            val v = b.claims[key]
            j("id" to r.s("id"), "title" to r.s("title"), "subtitle" to r.s("subtitle"), "icon" to r.s("icon"),
                "status" to when { key in b.claims -> "CLAIMED"; pays.size >= th -> "COMPLETED"; else -> "IN_PROGRESS" },
                "progress" to pays.size, "threshold" to th, "stepsRemaining" to maxOf(0, th - pays.size), "rewardKind" to (r.s("rewardKind") ?: "COUPON"),
                "amountToman" to r.l("amountToman"), "redeemCategoryName" to b.categoryName(r.s("redeemCategoryId")), "couponCode" to (v?.code ?: ""),
                "couponStatus" to v?.status(Instant.now()), "couponExpiresAt" to v?.expiresAt,
                "evidence" to pays.take(th).map { j("id" to it.id, "name" to it.payerName, "phoneMasked" to it.other?.let { o -> b.mask(o.phone) }, "at" to it.at) })
        }
    }

    fun application(b: Bank, a: Account): JsonObject {
        val m = a.merchant ?: return j("exists" to false, "role" to a.role, "status" to "NONE")
        return j("exists" to true, "role" to a.role, "status" to m.status, "rejectionReason" to m.reason, "rejectedDocTypes" to m.rejectedDocs,
            "storeName" to m.storeName, "merchantCode" to m.code, "createdAt" to m.createdAt, "shebaVerified" to true)
    }
}
