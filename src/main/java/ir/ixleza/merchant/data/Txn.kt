package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** One row of GET /transactions; amounts are rial strings, timestamps ISO strings or null. */
@Serializable
data class Txn(
    val id: String = "",
    val reference: String? = null,
    val type: String = "",
    val status: String = "",
    val entryDirection: String? = null,
    val amount: String = "0",
    val balanceAfter: String? = null,
    val description: String? = null,
    val note: String? = null,
    val createdAt: String? = null,
    val completedAt: String? = null,
)
