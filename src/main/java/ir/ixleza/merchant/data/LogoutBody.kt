/*
 * Serializable request body that carries only the refresh token for logout.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class LogoutBody(
    val refreshToken: String
)
