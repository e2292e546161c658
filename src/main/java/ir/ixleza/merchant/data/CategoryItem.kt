/*
 * Serializable category record whose fields all have defaults, so decoding accepts missing keys.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryItem(
    val id: String = "",
    val name: String = "",
    val nameEn: String? = null,
    val feePercentage: String? = null,
)
