/*
 * Serializable payload with a required reference and a sig that may be omitted, which leaves it
 * null.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class VerifyReceiptBody(
    val reference: String,
    val sig: String? = null,
)
