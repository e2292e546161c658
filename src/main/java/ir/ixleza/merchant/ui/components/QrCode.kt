package ir.ixleza.merchant.ui.components

import ir.ixleza.merchant.data.ServerConfig

/** محتوای QR: آدرس اصلی + پارامتر ref=کد پذیرنده. */
fun payloadFor(merchantCode: String): String = "${ServerConfig.baseUrl()}/?ref=$merchantCode"

/**
 * نمایش خوانای کد: KRNL-MOYA-KZ76-6
 * (کدهای غیر KRNL یا با طول دیگر بدون تغییر برگردانده می‌شوند).
 */
fun prettyCode(codeRaw: String): String {
    // Codes returned without grouping still come back trimmed and uppercased.
    val c = codeRaw.trim().uppercase()
    return if (c.startsWith("KRNL")) {
        val rest = c.removePrefix("KRNL")
        // Eight characters after the prefix split 4-4; nine split 4-4-1, e.g. KRNLMOYAKZ766 →
        // KRNL-MOYA-KZ76-6.
        when (rest.length) {
            8 -> "KRNL-${rest.substring(0, 4)}-${rest.substring(4)}"
            9 -> "KRNL-${rest.substring(0, 4)}-${rest.substring(4, 8)}-${rest[8]}"
            else -> c
        }
    } else c
}
