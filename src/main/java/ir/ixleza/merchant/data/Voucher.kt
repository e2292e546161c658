/*
 * Holds one voucher record for kotlinx.serialization, with a default on every field so that input
 * missing any key still decodes.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * The amount and timestamps stay unparsed strings, and a missing status decodes as "ACTIVE".
 */
@Serializable
data class Voucher(
    val id: String = "",
    val code: String = "",
    val value: String = "0",
    val status: String = "ACTIVE",
    val usedAt: String? = null,
    val usedInTransactionId: String? = null,
    val expiresAt: String? = null,
    val createdAt: String? = null,
    val merchant: VoucherMerchant? = null,
    val owner: VoucherMerchant? = null,
    val title: String? = null,
    val kind: String? = null,
    val categoryName: String? = null,
    val acceptedMerchants: List<AcceptedMerchant> = emptyList(),
    val usedMerchant: VoucherMerchant? = null,
    val role: String? = null,
)
