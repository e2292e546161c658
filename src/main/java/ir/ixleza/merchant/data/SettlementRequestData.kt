/*
 * Serializable holder for one optional Settlement, null when absent.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class SettlementRequestData(
    val settlement: Settlement? = null
)
