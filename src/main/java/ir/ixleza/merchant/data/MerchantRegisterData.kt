/*
 * Serializable merchant registration result carrying an optional message and reserved vanity card.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let both keys be absent when decoding.
 */
@Serializable
data class MerchantRegisterData(
    val message: String? = null,
    val reservedVipCard: VanityCardData? = null
)
