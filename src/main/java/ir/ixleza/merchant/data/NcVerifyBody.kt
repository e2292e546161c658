/*
 * Serializable body pairing phone, national code and temporary token; no defaults, so all three
 * are required.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class NcVerifyBody(
    val phone: String,
    val nationalCode: String,
    val tempToken: String
)
