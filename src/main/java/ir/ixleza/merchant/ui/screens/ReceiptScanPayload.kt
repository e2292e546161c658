/*
 * Tries three routes in order: an exact reference, then a verify= query value with its sig, then a
 * loose reference anywhere in the text; otherwise returns null.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.ui.Fmt

/** Parses a receipt QR payload (url with verify= & sig=, or a bare TRN reference). */
internal object ReceiptScanPayload {
    /**
     * Hyphens are optional and the pattern is unanchored, so "x trn123456123456 y" yields
     * "TRN123456123456" through the fallback.
     */
    private val trnRe = Regex("""TRN-?\d{6}-?\d{6}(-IN)?""", RegexOption.IGNORE_CASE)
    private val strictRe = Regex("""^TRN-\d{6}-\d{6}(-IN)?$""", RegexOption.IGNORE_CASE)

    data class Parsed(val reference: String, val sig: String? = null)

    fun parse(raw: String): Parsed? {
        val s = Fmt.en(raw.trim())
        if (s.isEmpty()) return null
        if (strictRe.matches(s)) return Parsed(s.uppercase())
        if (s.contains("verify=")) {
            val verify = Regex("""[?&]verify=([^&\s]+)""").find(s)?.groupValues?.get(1)
            val sig = Regex("""[?&]sig=([^&\s]+)""").find(s)?.groupValues?.get(1)
            // A verify value that fails the strict form falls through to the loose search, which
            // drops sig.
            if (verify != null && strictRe.matches(verify)) {
                return Parsed(verify.uppercase(), sig?.takeIf { it.isNotBlank() })
            }
        }
        val trn = trnRe.find(s)?.value?.uppercase() ?: return null
        return Parsed(trn)
    }
}
