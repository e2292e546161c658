package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Merchant block of a transaction detail; missing keys decode as null. */
@Serializable
data class TxnMerchant(
    val storeName: String? = null,
)
