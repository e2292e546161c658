/*
 * Serializable request body that carries a phone number, birth date and temporary token.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class IdentityVerifyBody(
    val phone: String,
    val birthDate: String,
    val tempToken: String,
)
