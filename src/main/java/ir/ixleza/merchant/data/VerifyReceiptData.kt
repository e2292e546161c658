/*
 * Holds the decoded result of a receipt check; every field has a default, so replies that leave
 * fields out still deserialize.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Absent keys take these defaults when decoded, so a reply without valid reads as not valid.
 */
@Serializable
data class VerifyReceiptData(
    val valid: Boolean = false,
    val message: String? = null,
    val belongsToViewer: Boolean? = null,
    val signed: Boolean? = null,
    val reference: String? = null,
    val amount: String? = null,
    val amountWordsFa: String? = null,
    val type: String? = null,
    val dateLabel: String? = null,
    val timeLabel: String? = null,
    val payerCard: String? = null,
    val store: VerifyStore? = null,
)
