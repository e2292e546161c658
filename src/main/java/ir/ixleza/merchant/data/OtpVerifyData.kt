package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of POST /auth/otp/verify: the temporary token of the registration steps. */
@Serializable
data class OtpVerifyData(
    val tempToken: String = "",
)
