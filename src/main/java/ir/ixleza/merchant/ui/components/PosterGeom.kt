package ir.ixleza.merchant.ui.components

/**
 * هندسهٔ مشترک پوستر در یک مختصات منطقی «میلی‌متر».
 */
object PosterGeom {
    const val W_MM = 210f   // A4
    const val H_MM = 297f

    /**
     * 25.4 mm per inch, so at 300 dpi the 210 mm width is 210 / 25.4 * 300 ≈ 2480 px, and at 72
     * dpi ≈ 595 PDF points.
     */
    private const val MM_PER_INCH = 25.4f

    /** میلی‌متر → پیکسل در وضوح دلخواه (۷۲=نقاط PDF؛ EXPORT_DPI=۳۰۰ برای چاپ). */
    fun mmToPx(mm: Float, dpi: Int): Float = mm / MM_PER_INCH * dpi

    // محل هر عنصر از سربرگ تا پاورقی (مرکز/شروع، برحسب mm)
    const val EMBLEM_TOP = 20f
    const val EMBLEM_MM = 30f
    const val WORD_CY = 62f
    const val WORD_MM = 17f
    const val SUB_CY = 74.5f
    const val SUB_MM = 6.4f

    // نام فروشگاه: اندازهٔ متن بین NAME_MIN_MM و NAME_MAX_MM متغیر است
    const val NAME_CY1 = 96f          // یک‌خطی
    const val NAME_CY2A = 86f        // دو خطی
    const val NAME_CY2B = 104f
    const val NAME_INNER_MM = 176f   // عرض جای نام
    const val NAME_MAX_MM = 17f
    const val NAME_MIN_MM = 8f

    const val PLATE_TOP = 118f
    const val PLATE_W = 132f
    const val PLATE_R = 5f
    const val QR_PAD = 11f
    const val CODE_CY = 263.5f
    const val CODE_MM = 13.5f
    const val URL_CY = 275f
    const val URL_MM = 6.2f

    /**
     * About 11.8 px per millimetre.
     */
    const val EXPORT_DPI = 300   // وضوح چاپ
}
