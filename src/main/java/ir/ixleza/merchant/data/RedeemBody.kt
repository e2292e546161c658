/*
 * Pairs a voucher code with a merchant code for serialization; amount is optional.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class RedeemBody(
    val voucherCode: String,
    val merchantCode: String,
    val amount: String? = null,
)
