package ir.ixleza.merchant.ui.components

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import ir.ixleza.merchant.data.ServerConfig

/** محتوای QR: آدرس اصلی + پارامتر ref=کد پذیرنده. */
fun payloadFor(merchantCode: String): String = "${ServerConfig.baseUrl()}/?ref=$merchantCode"

object Qr {
    /** بیت‌مپ مربعی QR (تیره روی سفید، حاشیهٔ یک خانه)؛ در خطای رمزگذاری null. */
    fun generate(content: String, sizePx: Int): Bitmap? = try {
        val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val px = IntArray(m.width * m.height) { i -> if (m[i % m.width, i / m.width]) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) { null }
}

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
