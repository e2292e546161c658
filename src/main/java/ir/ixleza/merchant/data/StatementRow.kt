package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * A single statement row; amounts are kept as rial strings.
 */
@Serializable
data class StatementRow(
    val createdAt: String = "",
    val typeLabel: String = "",
    val direction: String = "",
    val amountRial: String = "0",
    val feeRial: String = "0",
    val statusLabel: String = "",
    val counterpartyMasked: String? = null,
    val reference: String? = null,
)
