package ir.ixleza.merchant.ui.components

/** ورودی خام پوستر. */
data class PosterInput(
    val storeName: String,
    val merchantCode: String,
    val qrPayload: String,
)
