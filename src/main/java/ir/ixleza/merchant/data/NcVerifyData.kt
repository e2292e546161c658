package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of POST /auth/national-id/verify: the temporary token for the next step. */
@Serializable
data class NcVerifyData(
    val tempToken: String = "",
)
