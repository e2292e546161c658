/*
 * Describes one merchant's profile as a data class that kotlinx.serialization can encode and
 * decode.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any field is absent; absent
 * nullable fields stay null.
 */
@Serializable
data class MeMerchant(
    val id: String = "",
    val status: String = "",
    val merchantCode: String = "",
    val storeName: String = "",
    val categoryId: String? = null,
    val category: MerchantCategory? = null,
    val shebaMasked: String? = null,
    val shebaVerified: Boolean? = null,
    val termsAcceptedAt: String? = null,
)
