/*
 * Describes a recent automatic settlement; every field has a default, so decoding tolerates absent
 * keys.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class RecentAutoSettlement(
    val id: String = "",
    val amountRial: String = "0",
    val createdAt: String? = null,
    val description: String? = null,
)
