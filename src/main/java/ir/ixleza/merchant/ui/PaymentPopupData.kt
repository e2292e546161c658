package ir.ixleza.merchant.ui

/** داده‌های پاپ‌آپ پرداخت */
data class PaymentPopupData(
    val amountRial: Long? = null,
    val payerCard: String? = null,
    val reference: String? = null,
    val createdAtIso: String? = null,
    val voucher: Boolean = false,
    val byRef: Boolean = false,
)
