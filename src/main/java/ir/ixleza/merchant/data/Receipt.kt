package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Official receipt of a transaction; amount is rial as a string, createdAt an ISO timestamp. */
@Serializable
data class Receipt(
    val reference: String = "",
    val sig: String? = null,
    val amount: String? = null,
    val createdAt: String? = null,
    val rail: String? = null,
    val payerName: String? = null,
    val payerIxlezaCode: String? = null,
    val payeeName: String? = null,
    val payeeIxlezaCode: String? = null,
    val description: String? = null,
)
