package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** One page of GET /transactions with its paging figures. */
@Serializable
data class TxnListData(
    val transactions: List<Txn> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val total: Int = 0,
)
