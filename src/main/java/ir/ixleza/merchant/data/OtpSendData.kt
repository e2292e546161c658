package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of POST /auth/otp/send; every field defaults to null. */
@Serializable
data class OtpSendData(
    val message: String? = null,
    val devOtp: String? = null,
    val cooldown: Int? = null,
)
