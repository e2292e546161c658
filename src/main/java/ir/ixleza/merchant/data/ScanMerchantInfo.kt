/*
 * Holds optional merchant details as a serializable data class.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding still succeeds when any key is missing.
 */
@Serializable
data class ScanMerchantInfo(
    val name: String? = null,
    val category: String? = null,
    val verified: Boolean? = null,
    val code: String? = null,
    val dateJoined: String? = null
)
