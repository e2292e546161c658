package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of GET /auth/me: the user and the wallet block; both default to null. */
@Serializable
data class MeData(
    val user: MeUser? = null,
    val wallet: MeWallet? = null,
)
