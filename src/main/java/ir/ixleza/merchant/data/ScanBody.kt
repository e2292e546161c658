/*
 * Serializable pair of a destination string and a whole-number Long amount.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class ScanBody(
    val destination: String,
    val amount: Long,
)
