/*
 * Serializable payment request in which destination and amount are required, while description,
 * pin and geo default to null when omitted.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class MerchantPayBody(
    val destination: String,
    val amount: Long,
    val description: String? = null,
    val pin: String? = null,
    val geo: GeoBody? = null,
)
