package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of POST /vouchers/redeem; amount is rial as a string, every field defaults to null. */
@Serializable
data class RedeemData(
    val reference: String? = null,
    val amount: String? = null,
    val message: String? = null,
)
