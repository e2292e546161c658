package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Recent deposit of the dashboard feed; amount is rial as a string, createdAt an ISO timestamp. */
@Serializable
data class FeedTxn(
    val id: String = "",
    val reference: String = "",
    val amount: String = "0",
    val createdAt: String? = null,
)
