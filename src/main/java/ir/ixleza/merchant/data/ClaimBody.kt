/*
 * Serializable wrapper holding a single couponId with no default value, so it is required.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimBody(
    val couponId: String,
)
