/*
 * Serializable pair of a card number and its formatted text; both fields have defaults, so either
 * may be absent when decoding.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class VanityCardData(
    val cardNumber: String = "",
    val formatted: String = "",
)
