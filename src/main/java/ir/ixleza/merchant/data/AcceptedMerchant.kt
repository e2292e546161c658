package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** A merchant where a voucher can be used; every field defaults to null. */
@Serializable
data class AcceptedMerchant(
    val id: String? = null,
    val storeName: String? = null,
    val merchantCode: String? = null,
)
