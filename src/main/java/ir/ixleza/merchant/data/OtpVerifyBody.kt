package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Neither field has a default, so both are always sent. */
@Serializable
data class OtpVerifyBody(
    val phone: String,
    val code: String,
)
