/*
 * Holds a merchant's store and account details as one serializable record.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent keys.
 */
@Serializable
data class DashboardMerchant(
    val storeName: String = "",
    val merchantCode: String = "",
    val status: String = "",
    val category: String? = null,
    val accountNumber: String = "",
    val accountNumberPretty: String = "",
)
