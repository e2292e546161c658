/*
 * Serializable login result holding the user, both tokens and optional verification details.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode, leaving tokens empty and the rest null.
 */
@Serializable
data class LoginData(
    val user: MeUser? = null,
    val accessToken: String = "",
    val refreshToken: String = "",
    val vanityCard: VanityCardData? = null,
    val deviceVerificationRequired: Boolean? = null,
    val message: String? = null,
    val devOtp: String? = null,
    val cooldown: Int? = null
)
