package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of POST /merchant/pay; amount is rial as a string, defaulting to "0". */
@Serializable
data class PaymentConfirmData(
    val reference: String = "",
    val status: String = "",
    val amount: String = "0",
)
