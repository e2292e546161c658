// Stand-in for the merchant API server (tests and local runs): the answers StubServer builds from
// the Bank's state, with the field names of the app's data classes (amounts are rial strings).
package stubs

import java.time.*
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the JSON answers for merchant screens from a Bank's shared lists of entries, settlements,
 * vouchers, notifications, rewards and claims, picking an account's rows by identity (===) and,
 * through mine, ordering them newest first. Day bucketing for the dashboard, statement ranges and
 * schedule runs happens in TZ, and amounts go out as strings of the stored integer, divided by 10
 * only in fields named in toman. A receipt is signed with b.sign over its own fields; detail and
 * verify rebuild it through receipt, so a signature matches only while those fields and their
 * order stay unchanged. Statuses, fees and sheba verification come out as fixed values
 * ("COMPLETED", "0", true) rather than being read from the Bank, and bad input is reported through
 * fail with a status and an error code.
 */
object Views {
    fun user(b: Bank, a: Account) = j("phone" to a.phone, "role" to a.role, "cardNumber" to a.card, "nationalCode" to a.nc,
        "nationalCodeMasked" to a.nc?.let { it.take(3) + "****" + it.takeLast(3) }, "identityVerifiedAt" to a.createdAt, "createdAt" to a.createdAt,
        "merchant" to a.merchant?.let { m ->
            j("id" to m.id, "status" to m.status, "merchantCode" to m.code, "storeName" to m.storeName, "categoryId" to m.categoryId,
                "category" to b.category(m.categoryId)?.let { j("name" to it.s("name"), "nameEn" to it.s("nameEn")) },
                "shebaMasked" to b.maskSheba(m.sheba), "shebaVerified" to true, "termsAcceptedAt" to m.createdAt)
        })

    fun me(b: Bank, a: Account) = j("user" to user(b, a), "wallet" to j("balance" to "${a.balance}", "currency" to "IRR", "cardNumber" to a.card))

    private fun mine(b: Bank, a: Account) = b.entries.asReversed().filter { it.acct === a }.sortedByDescending { it.at }

    /** Sales are the deposits (CREDIT entries) of the ledger, counted by Tehran day. */
    fun dashboard(b: Bank, a: Account): JsonObject {
        val m = a.merchant!!
        val today = LocalDate.now(TZ)
        val credits = mine(b, a).filter { it.dir == "CREDIT" }
        fun since(days: Long) = credits.filter { it.at.atZone(TZ).toLocalDate() > today.minusDays(days) }
        fun series(days: Long) = (days - 1 downTo 0).map { today.minusDays(it) }.map { d ->
            credits.filter { it.at.atZone(TZ).toLocalDate() == d }.let { j("day" to "$d", "count" to it.size, "volumeToman" to "${it.sumOf { e -> e.amount } / 10}") }
        }
        return j("merchant" to j("storeName" to m.storeName, "merchantCode" to m.code, "status" to m.status, "category" to b.category(m.categoryId)?.s("name"),
                "accountNumber" to a.card, "accountNumberPretty" to a.card.chunked(4).joinToString(" ")),
            "todayIncome" to "${since(1).sumOf { it.amount }}", "todayCount" to since(1).size, "totalBalance" to "${a.balance}", "unsettledAmount" to "${a.balance}",
            "pendingSettlementsAmount" to "0", "unreadNotifications" to b.notifs.count { it.acct === a && !it.read },
            "weeklySeries" to series(7), "weekIncome" to "${since(7).sumOf { it.amount }}", "weekCount" to since(7).size, "monthlySeries" to series(30),
            "recentTransactions" to credits.take(10).map { j("id" to it.id, "reference" to it.ref, "amount" to "${it.amount}", "createdAt" to it.at) })
    }

    /** type: INCOME (every deposit), EXPENSE, SETTLEMENT, REFUND, or one type code. */
    fun transactions(b: Bank, a: Account, page: Int, limit: Int, type: String?): JsonObject {
        val lim = limit.coerceIn(1, 100)
        val pg = page.coerceAtLeast(1)
        val all = mine(b, a).filter { e ->
            when (val t = type?.uppercase()) {
                null, "", "ALL" -> true
                "INCOME" -> e.dir == "CREDIT"
                "EXPENSE" -> e.dir == "DEBIT" && e.type != "SETTLEMENT"
                else -> e.type == t
            }
        }
        return j("transactions" to all.drop((pg - 1) * lim).take(lim).map { e ->
            j("id" to e.id, "reference" to e.ref, "type" to e.type, "status" to "COMPLETED", "entryDirection" to e.dir, "amount" to "${e.amount}",
                "balanceAfter" to "${e.balanceAfter}", "description" to e.desc, "createdAt" to e.at, "completedAt" to e.at)
        }, "page" to pg, "totalPages" to maxOf(1, (all.size + lim - 1) / lim), "total" to all.size)
    }

    fun receipt(b: Bank, e: Entry): JsonObject {
        val r = j("reference" to e.ref, "amount" to "${e.amount}", "createdAt" to e.at, "rail" to e.rail, "payerName" to (e.payer?.let(b::name) ?: e.label),
            "payerIxlezaCode" to e.payer?.let(b::code), "payeeName" to (e.payee?.let(b::name) ?: e.label), "payeeIxlezaCode" to e.payee?.merchant?.code,
            "description" to e.desc)
        return JsonObject(r + ("sig" to JsonPrimitive(b.sign(r))))
    }

    fun detail(b: Bank, a: Account, idOrRef: String): JsonObject {
        val e = b.entries.find { it.acct === a && (it.id == idOrRef || it.ref.equals(idOrRef, true)) } ?: fail(404, "TXN_NOT_FOUND", "تراکنش یافت نشد")
        val r = receipt(b, e)
        return j("transaction" to j("id" to e.id, "reference" to e.ref, "type" to e.type, "status" to "COMPLETED", "amount" to "${e.amount}", "rail" to e.rail,
                "description" to e.desc, "payerCodeSnapshot" to r.s("payerIxlezaCode"), "payeeCodeSnapshot" to r.s("payeeIxlezaCode"),
                "settlementRefId" to e.bankRef, "createdAt" to e.at, "completedAt" to e.at, "merchant" to j("storeName" to r.s("payeeName"))),
            "receipt" to r, "receiptSig" to r.s("sig"))
    }

    /** Valid when the reference is in the ledger and, if a signature comes, it is this server's over the receipt. */
    fun verify(b: Bank, viewer: Account, ref: String, sig: String?): JsonObject {
        val e = b.entries.filter { it.ref == ref }.let { l -> l.find { it.dir == "CREDIT" } ?: l.firstOrNull() }
            ?: return j("valid" to false, "reference" to ref, "message" to "رسیدی با این شماره یافت نشد")
        if (sig != null && sig != b.sign(receipt(b, e))) return j("valid" to false, "signed" to true, "reference" to ref, "message" to "امضای رسید معتبر نیست — رسید جعلی است")
        val m = e.payee?.merchant
        return j("valid" to true, "signed" to (sig != null), "message" to "رسید معتبر است", "belongsToViewer" to (m != null && m === viewer.merchant),
            "reference" to ref, "amount" to "${e.amount}", "type" to e.type, "dateLabel" to jalaliLabel(e.at),
            "timeLabel" to fa(DateTimeFormatter.ofPattern("HH:mm").format(e.at.atZone(TZ))), "payerCard" to e.payer?.let { b.maskCard(it.card) },
            "store" to m?.let { j("name" to it.storeName, "code" to it.code, "category" to b.category(it.categoryId)?.s("name")) })
    }

    fun settlement(s: Settlement) = s.entry.let { e ->
        j("id" to s.id, "reference" to e.ref, "amount" to "${e.amount}", "status" to "COMPLETED", "settlementFee" to "0", "settlementRefId" to e.bankRef,
            "createdAt" to e.at, "completedAt" to e.at, "description" to e.desc)
    }

    fun schedule(b: Bank, a: Account): JsonObject {
        val m = a.merchant!!
        val c = m.schedule
        val cfg = j("enabled" to (c.b("enabled") == true), "frequency" to (c.s("frequency") ?: "DAILY"), "dayOfWeek" to (c.l("dayOfWeek") ?: 0),
            "dayOfMonth" to (c.l("dayOfMonth") ?: 1), "time" to (c.s("time") ?: "01:00"), "thresholdRial" to (c.s("thresholdRial") ?: "0"),
            "targetSheba" to b.maskSheba(m.sheba), "settleMode" to "FULL", "pausedUntil" to c.s("pausedUntil"))
        val next = nextRun(cfg)
        val all = b.settlements.filter { it.entry.acct === a }.sortedByDescending { it.entry.at }
        val auto = all.filter { it.auto }
        val month = auto.filter { it.entry.at > Instant.now() - Duration.ofDays(30) }.sumOf { it.entry.amount }
        val count = auto.count { it.entry.at > Instant.now() - Duration.ofDays(30) }
        return j("config" to cfg, "source" to (c.s("source") ?: "CATEGORY"), "categoryName" to b.category(m.categoryId)?.s("name"), "nextRun" to next,
            "nextRunLabel" to next?.let { jalaliLabel(it) + " ساعت " + fa(cfg.s("time")!!) },
            "recentSettlements" to auto.take(5).map { j("id" to it.id, "amountRial" to "${it.entry.amount}", "createdAt" to it.entry.at, "description" to it.entry.desc) },
            "hasMore" to (auto.size > 5), "summary" to j("totalSettled30dRial" to "$month", "settlementCount30d" to count,
                "avgSettlementToman" to "${if (count == 0) 0 else month / count / 10}"))
    }

    /** The next run of an enabled, unpaused schedule, Tehran time (dayOfWeek 0 = Saturday). */
    private fun nextRun(cfg: JsonObject): Instant? {
        if (cfg.b("enabled") != true || cfg.s("pausedUntil") != null) return null
        val (h, mi) = cfg.s("time")!!.split(":").map { it.toInt() }
        return (0L..62).map { LocalDate.now(TZ).plusDays(it) }.filter { d ->
            when (cfg.s("frequency")) {
                "WEEKLY" -> (d.dayOfWeek.value + 1) % 7 == cfg.l("dayOfWeek")!!.toInt()
                "MONTHLY" -> d.dayOfMonth == cfg.l("dayOfMonth")!!.toInt()
                else -> true
            }
        }.map { it.atTime(h, mi).atZone(TZ).toInstant() }.firstOrNull { it > Instant.now() }
    }

    fun statement(b: Bank, a: Account, from: String?, to: String?, full: Boolean): JsonObject {
        val f = runCatching { LocalDate.parse(from) }.getOrNull()
        val t = runCatching { LocalDate.parse(to) }.getOrNull()
        if (f == null || t == null || t < f) fail(400, "VALIDATION_ERROR", "بازهٔ تاریخ نامعتبر است (yyyy-MM-dd)")
        if (ChronoUnit.DAYS.between(f, t) > 366) fail(400, "RANGE_TOO_LONG", "بازهٔ صورت‌حساب حداکثر یک سال است")
        val rows = mine(b, a).filter { it.at.atZone(TZ).toLocalDate() in f..t }
        fun total(dir: String) = "${rows.filter { it.dir == dir }.sumOf { it.amount }}"
        return j("preview" to (if (full) rows else rows.take(20)).map { e ->
            val label = mapOf("PAYMENT" to "دریافت از مشتری", "SETTLEMENT" to "تسویه به حساب بانکی", "VOUCHER_REDEEM" to "استفاده از کوپن", "REWARD" to "جایزه",
                "MERCHANT_PURCHASE" to if (e.dir == "CREDIT") "دریافت از پذیرنده" else "پرداخت به پذیرنده")[e.type] ?: e.type
            j("createdAt" to e.at, "typeLabel" to label, "direction" to if (e.dir == "CREDIT") "IN" else "OUT", "amountRial" to "${e.amount}", "feeRial" to "0",
                "statusLabel" to "موفق", "reference" to e.ref,
                "counterpartyMasked" to ((if (e.dir == "CREDIT") e.payer?.let(b::code) else e.payee?.merchant?.code) ?: e.label))
        }, "totalIn" to total("CREDIT"), "totalOut" to total("DEBIT"))
    }

    private val image = Regex("""!\[[^\]]*]\((https?://[^)\s]+)\)""")
    fun notif(n: Notif) = j("id" to n.id, "type" to n.type, "title" to n.title, "body" to n.body, "cleanBody" to n.body.replace(image, "").trim(),
        "image" to image.find(n.body)?.groupValues?.get(1), "data" to n.data, "isRead" to n.read, "createdAt" to n.at)

    /** The vouchers the merchant owns (role OWNER) or issued (role ISSUER). */
    fun vouchers(b: Bank, a: Account, status: String?): List<JsonObject> {
        fun vm(x: Account?) = x?.let { j("id" to it.id, "storeName" to b.name(it), "merchantCode" to it.merchant?.code) }
        return b.vouchers.filter { (it.owner === a || it.issuer === a) && (status.isNullOrBlank() || it.status() == status.uppercase()) }.sortedByDescending { it.createdAt }
            .map { v ->
                j("id" to v.id, "code" to v.code, "value" to "${v.value}", "status" to v.status(), "usedAt" to v.used?.at, "usedInTransactionId" to v.used?.id,
                    "expiresAt" to v.expiresAt, "createdAt" to v.createdAt, "merchant" to vm(v.issuer), "owner" to vm(v.owner), "title" to v.title,
                    "kind" to v.kind, "categoryName" to b.category(v.categoryId)?.s("name"), "acceptedMerchants" to v.accepted.map { vm(b.merchant(it)) },
                    "usedMerchant" to vm(v.used?.acct), "role" to if (v.owner === a) "OWNER" else "ISSUER")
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
                "status" to if (key in b.claims) "CLAIMED" else if (pays.size >= th) "COMPLETED" else "IN_PROGRESS",
                "progress" to pays.size, "threshold" to th, "stepsRemaining" to maxOf(0, th - pays.size), "rewardKind" to (r.s("rewardKind") ?: "COUPON"),
                "amountToman" to r.l("amountToman"), "redeemCategoryName" to b.category(r.s("redeemCategoryId"))?.s("name"), "couponCode" to (v?.code ?: ""),
                "couponStatus" to v?.status(), "couponExpiresAt" to v?.expiresAt,
                "evidence" to pays.take(th).map { j("id" to it.id, "name" to it.payer?.let(b::name), "phoneMasked" to it.payer?.let { p -> b.mask(p.phone) }, "at" to it.at) })
        }
    }

    fun application(a: Account) = a.merchant?.let { m ->
        j("exists" to true, "role" to a.role, "status" to m.status, "rejectionReason" to m.reason, "rejectedDocTypes" to m.rejectedDocs,
            "storeName" to m.storeName, "merchantCode" to m.code, "createdAt" to m.createdAt, "shebaVerified" to true)
    } ?: j("exists" to false, "role" to a.role, "status" to "NONE")

    fun termsHash(b: Bank) = b.sha256(b.terms.s("content")!!.toByteArray())
}
