/*
 * Serializable merchant record; every field is nullable and defaults to null.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class VoucherMerchant(
    val id: String? = null,
    val storeName: String? = null,
    val merchantCode: String? = null
)
