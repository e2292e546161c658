/*
 * Serializable merchant terms; missing fields default to version 1 and empty hash and content.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class MerchantTermsData(
    val version: Int = 1,
    val hash: String = "",
    val content: String = ""
)
