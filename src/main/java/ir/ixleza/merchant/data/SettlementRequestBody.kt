/*
 * Serializable body that carries only the requested settlement amount, as a string.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class SettlementRequestBody(
    val amount: String
)
