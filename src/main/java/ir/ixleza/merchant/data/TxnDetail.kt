package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Full transaction. */
@Serializable
data class TxnDetail(
    val id: String = "",
    val reference: String? = null,
    val type: String = "PAYMENT",
    val status: String = "COMPLETED",
    val amount: String = "0",
    val feeAmount: String? = null,
    val totalAmount: String? = null,
    val settlementFee: String? = null,
    val rail: String? = null,
    val description: String? = null,
    val note: String? = null,
    val payerCodeSnapshot: String? = null,
    val payeeCodeSnapshot: String? = null,
    val gatewayRefId: String? = null,
    val settlementRefId: String? = null,
    val createdAt: String? = null,
    val completedAt: String? = null,
    val merchant: TxnMerchant? = null,
)
