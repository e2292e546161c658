/*
 * Serializable 30-day settlement figures with amounts kept as strings, the total in rial and the
 * average in toman.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class SettlementScheduleSummary(
    val totalSettled30dRial: String = "0",
    val settlementCount30d: Int = 0,
    val avgSettlementToman: String = "0"
)
