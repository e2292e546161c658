/*
 * Models one settlement record that kotlinx.serialization can encode and decode.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding skip absent keys, and the amount and fee are kept as strings.
 */
@Serializable
data class Settlement(
    val id: String = "",
    val reference: String = "",
    val amount: String = "0",
    val status: String = "",
    val settlementFee: String = "0",
    val settlementRefId: String? = null,
    val createdAt: String? = null,
    val completedAt: String? = null,
    val description: String? = null
)
