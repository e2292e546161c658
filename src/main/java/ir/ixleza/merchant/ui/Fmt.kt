package ir.ixleza.merchant.ui

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Display formatting for the Persian UI: digits, amounts, Jalali dates, card and phone numbers.
 *
 * Amounts arrive from the API in rials; 1 toman = 10 rials, and the integer division drops the
 * last rial digit. Timestamps are ISO-8601 strings and are shown in Tehran time.
 */
object Fmt {
    private val TEHRAN: ZoneId = ZoneId.of("Asia/Tehran")
    private const val FA_DIGITS = "۰۱۲۳۴۵۶۷۸۹"
    private const val AR_DIGITS = "٠١٢٣٤٥٦٧٨٩"

    private val MONTHS = listOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند",
    )

    /** Indexed by [java.time.DayOfWeek.getValue] - 1, Monday first. */
    private val WEEKDAYS = listOf("دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه", "یکشنبه")

    // ── digits ──────────────────────────────────────────────────────────────

    /** Latin digits to Persian ones; every other character is kept. */
    fun fa(s: String): String = s.map { if (it in '0'..'9') FA_DIGITS[it - '0'] else it }.joinToString("")

    /** The number in Persian digits, without grouping. */
    fun fa(n: Number): String = fa(n.toString())

    /** Persian and Arabic-Indic digits to Latin ones, e.g. for typed input; the rest is kept. */
    fun en(s: String): String = s.map {
        when (it) {
            in FA_DIGITS -> '0' + FA_DIGITS.indexOf(it)
            in AR_DIGITS -> '0' + AR_DIGITS.indexOf(it)
            else -> it
        }
    }.joinToString("")

    /** Thousands grouping in Persian digits: 1250000 → "۱٬۲۵۰٬۰۰۰". */
    fun group(n: Long): String {
        val grouped = n.toString().removePrefix("-").reversed().chunked(3).joinToString("٬").reversed()
        return fa(if (n < 0) "-$grouped" else grouped)
    }

    // ── amounts ─────────────────────────────────────────────────────────────

    /** A rial amount as grouped toman, without the unit: 125000 → "۱۲٬۵۰۰". */
    fun tomanOf(rial: Long): String = group(rial / 10)

    /** Like [tomanOf] for the API's rial strings; null or non-numeric text counts as zero. */
    fun toman(rial: String?): String = tomanOf(parseRial(rial))

    /** A rial amount as toman in Persian words, with the unit: "15000" → "یک هزار و پانصد تومان". */
    fun tomanWords(rial: String): String = wordsFa(parseRial(rial) / 10) + " تومان"

    private fun parseRial(s: String?): Long =
        s?.let { en(it).trim().toBigDecimalOrNull() }?.toLong() ?: 0L

    private val ONES = listOf("", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه")
    private val TEENS = listOf("ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده")
    private val TENS = listOf("", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود")
    private val HUNDREDS = listOf("", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد")
    private val SCALES = listOf("", " هزار", " میلیون", " میلیارد", " تریلیون", " کوادریلیون", " کوینتیلیون")

    /** The number in Persian words, without a unit: 2025 → "دو هزار و بیست و پنج". */
    fun wordsFa(n: Long): String {
        if (n == 0L) return "صفر"
        // Three-digit groups from the lowest up; the index of a group is its scale.
        val words = n.toString().removePrefix("-").reversed().chunked(3)
            .mapIndexedNotNull { scale, g -> g.reversed().toInt().takeIf { it > 0 }?.let { wordsBelow1000(it) + SCALES[scale] } }
            .reversed().joinToString(" و ")
        return if (n < 0) "منفی $words" else words
    }

    private fun wordsBelow1000(g: Int): String {
        val r = g % 100
        return listOf(
            HUNDREDS[g / 100],
            if (r in 10..19) TEENS[r - 10] else TENS[r / 10],
            if (r in 10..19) "" else ONES[r % 10],
        ).filter { it.isNotEmpty() }.joinToString(" و ")
    }

    /** Bytes as megabytes with one decimal in Persian digits: 1572864 → "۱٫۵". */
    fun mbFa(bytes: Long): String = fa(String.format(Locale.ROOT, "%.1f", bytes / 1_048_576.0).replace('.', '٫'))

    /** A 0..1 fraction as a whole percent in Persian digits: 0.456f → "۴۶٪". */
    fun pctFa(fraction: Float): String = fa((fraction.coerceIn(0f, 1f) * 100).roundToInt()) + "٪"

    // ── card and phone numbers ──────────────────────────────────────────────

    /**
     * A card number in groups of four, Latin digits: "6037991234567890" → "6037 9912 3456 7890".
     * Masked digits (*, •) are grouped like the others; a missing number gives a masked placeholder.
     * Inside RTL text the groups keep their order only under an LTR text direction (as FeedRow sets).
     */
    fun panGrouped(pan: String?): String {
        val raw = en(pan.orEmpty()).filterNot { it.isWhitespace() || it == '-' }
        if (raw.isEmpty()) return "•••• •••• •••• ••••"
        return raw.chunked(4).joinToString(" ")
    }

    /** A payment code in one piece for display: Latin digits, upper case, no spaces or dashes. */
    fun compactCode(code: String): String = en(code).filterNot { it.isWhitespace() || it == '-' }.uppercase()

    /** A mobile number as "۰۹۱۲ ۳۴۵ ۶۷۸۹"; anything not 11 digits is shown as its digits. */
    fun phonePretty(phone: String): String {
        val d = en(phone).filter { it.isDigit() }
        val shown = if (d.length == 11) "${d.take(4)} ${d.substring(4, 7)} ${d.substring(7)}" else d
        return fa(shown)
    }

    // ── time ────────────────────────────────────────────────────────────────

    /**
     * The instant of an API timestamp: ISO instant ("…Z"), with an offset, local date-time (read as
     * UTC), a bare date (start of that day in Tehran) or epoch millis; null when it doesn't parse.
     */
    private fun instantOf(iso: String?): Instant? {
        val s = iso?.trim()?.replace(' ', 'T')?.takeIf { it.isNotEmpty() } ?: return null
        if (s.all { it.isDigit() }) return s.toLongOrNull()?.let(Instant::ofEpochMilli)
        return runCatching { Instant.parse(s) }
            .recoverCatching { OffsetDateTime.parse(s).toInstant() }
            .recoverCatching { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC) }
            .recoverCatching { LocalDate.parse(s).atStartOfDay(TEHRAN).toInstant() }
            .getOrNull()
    }

    private fun tehran(iso: String?): ZonedDateTime? = instantOf(iso)?.atZone(TEHRAN)

    private class Jalali(val year: Int, val month: Int, val day: Int)

    private val GREGORIAN_DAYS_BEFORE_MONTH = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)

    /** Gregorian to Jalali (solar hijri) by day counting over 33-year and 4-year cycles. */
    private fun jalali(date: LocalDate): Jalali {
        val gy = date.year
        val gm = date.monthValue
        val gy2 = if (gm > 2) gy + 1 else gy
        // Days since the Jalali epoch shifted so that the cycles below start on a cycle boundary.
        var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 +
            date.dayOfMonth + GREGORIAN_DAYS_BEFORE_MONTH[gm - 1]
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += (days - 1) / 365
            days = (days - 1) % 365
        }
        // The first six months have 31 days, the next five 30 and Esfand 29 or 30.
        return if (days < 186) Jalali(jy, 1 + days / 31, 1 + days % 31)
        else Jalali(jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30)
    }

    private fun two(n: Int) = n.toString().padStart(2, '0')

    private fun dayMonthYear(z: ZonedDateTime): String =
        jalali(z.toLocalDate()).let { fa("${it.day} ${MONTHS[it.month - 1]} ${it.year}") }

    private fun full(z: ZonedDateTime): String = WEEKDAYS[z.dayOfWeek.value - 1] + " " + dayMonthYear(z)

    /** Hour and minute in Tehran, Persian digits: "۱۴:۰۵"; empty when the time is missing. */
    fun clockFa(iso: String?): String = tehran(iso)?.let { fa("${two(it.hour)}:${two(it.minute)}") } ?: ""

    /** Full Jalali date with weekday: "سه‌شنبه ۱۴ فروردین ۱۴۰۳"; "—" when missing. */
    fun jalaliDate(iso: String?): String = tehran(iso)?.let(::full) ?: "—"

    /** Jalali date without weekday: "۱۴ فروردین ۱۴۰۳"; "—" when missing. */
    fun jalaliDateOnly(iso: String?): String = tehran(iso)?.let(::dayMonthYear) ?: "—"

    /** Numeric Jalali date: "۱۴۰۳/۰۱/۱۴"; "—" when missing. */
    fun jalaliShort(iso: String?): String =
        tehran(iso)?.let { jalali(it.toLocalDate()) }?.let { fa("${it.year}/${two(it.month)}/${two(it.day)}") } ?: "—"

    /** Jalali month and year: "فروردین ۱۴۰۳"; "—" when missing. */
    fun jalaliMonthYear(iso: String?): String =
        tehran(iso)?.let { jalali(it.toLocalDate()) }?.let { MONTHS[it.month - 1] + " " + fa(it.year) } ?: "—"

    /** Today's full Jalali date in Tehran, as [jalaliDate]; it changes only at Tehran midnight. */
    fun jalaliTodayFull(nowMillis: Long = System.currentTimeMillis()): String =
        full(Instant.ofEpochMilli(nowMillis).atZone(TEHRAN))

    /** Whether the timestamp falls on today's date in Tehran; false when it is missing. */
    fun isToday(iso: String?, nowMillis: Long = System.currentTimeMillis()): Boolean =
        tehran(iso)?.toLocalDate() == Instant.ofEpochMilli(nowMillis).atZone(TEHRAN).toLocalDate()

    /** Relative time in Persian: "همین حالا", "۵ دقیقه پیش" … "۲ سال پیش"; empty when missing. */
    fun timeAgo(iso: String?, nowMillis: Long = System.currentTimeMillis()): String {
        val then = instantOf(iso) ?: return ""
        val s = (nowMillis - then.toEpochMilli()) / 1000
        return when {
            s < 60 -> "همین حالا"
            s < 3600 -> "${fa(s / 60)} دقیقه پیش"
            s < 86_400 -> "${fa(s / 3600)} ساعت پیش"
            s < 30 * 86_400L -> "${fa(s / 86_400)} روز پیش"
            s < 365 * 86_400L -> "${fa(s / (30 * 86_400L))} ماه پیش"
            else -> "${fa(s / (365 * 86_400L))} سال پیش"
        }
    }
}
