package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of GET /transactions/{idOrRef}: the transaction, its receipt and the receipt signature. */
@Serializable
data class TxnDetailData(
    val transaction: TxnDetail? = null,
    val receipt: Receipt? = null,
    val receiptSig: String? = null,
)
