/*
 * Classifies scanned QR text as either a merchant code or a rejection. Checks run in a fixed order
 * and the first match wins: ref= parameter, /q/ or /download/ path segment, ixleza: prefixes,
 * phone number, then bare codes. extract keeps accepted codes only.
 */
package ir.ixleza.merchant.ui.components

import ir.ixleza.merchant.ui.Fmt

object QrPayload {
    /**
     * مسیریابی دقیق اسکن. هیچ حدس نامرتبطی نیست: یا کد پذیرندهٔ معتبر استخراج می‌شود،
     * یا درخواست با پیام صریح رد می‌گردد. برای ورودی خالی null برمی‌گردد.
     */
    fun route(raw: String): QrRoute? {
        // Fmt.en runs before every check, so all patterns see its output; blank input returns null
        // rather than Rejected.
        val v = Fmt.en(raw.trim())
        if (v.isEmpty()) return null

        // The pattern is found anywhere in the text; for example, text containing
        // ?ref=krnlmoyakz766 yields KRNLMOYAKZ766.
        Regex("[?&]ref=(KRNL[0-9A-Za-z]{8,9}|K-[0-9A-Za-z-]{2,31})", RegexOption.IGNORE_CASE)
            .find(v)?.let {
                return QrRoute.Code(it.groupValues[1].uppercase())
            }

        Regex("/(?:q|download)/([0-9A-Za-z\\-]{6,16})/?$", RegexOption.IGNORE_CASE)
            .find(v)?.let {
                return QrRoute.Code(it.groupValues[1].uppercase())
            }

        val lower = v.lowercase()
        if (lower.startsWith("ixleza:merchant:")) {
            // Takes the part after the last colon; a blank result returns null, not Rejected.
            val code = clean(v.substringAfterLast(':'))
            return if (code.isNotBlank()) QrRoute.Code(code) else null
        }
        if (lower.startsWith("ixleza:user:")) {
            return QrRoute.Rejected("دریافت وجه از طریق QR فقط برای پذیرندگان کارنیلا فعال است")
        }

        // شمارهٔ موبایل کاربر (۰۹…) کد پذیرنده نیست.
        if (Regex("^09\\d{9}$").matches(v)) {
            return QrRoute.Rejected("این QR شماره یک کاربر است — دریافت وجه فقط برای پذیرندگان فعال است")
        }

        // Drops whitespace and hyphens, so KRNL-MOYA-KZ76-6 compacts to KRNLMOYAKZ766 and matches
        // the 9-character form.
        val compact = buildString {
            for (ch in v) if (!ch.isWhitespace() && ch != '-') append(ch)
        }
        if (Regex("^KRNL[0-9A-Za-z]{8,9}$", RegexOption.IGNORE_CASE).matches(compact)) {
            return QrRoute.Code(compact.uppercase())
        }
        // Unlike the KRNL check, this one is case-sensitive and runs on the uncompacted text.
        if (Regex("^K-[0-9A-Za-z-]{2,31}$").matches(v)) return QrRoute.Code(clean(v))

        return QrRoute.Rejected("این QR متعلق به کارنیلا نیست — کد QR پذیرنده را اسکن کنید")
    }

    fun extract(raw: String): String? = when (val route = route(raw)) {
        is QrRoute.Code -> route.code
        else -> null
    }

    /**
     * Only uppercases and removes spaces and newlines; hyphens and other whitespace remain.
     */
    fun clean(code: String): String = code.uppercase().replace(" ", "").replace("\n", "")
}
