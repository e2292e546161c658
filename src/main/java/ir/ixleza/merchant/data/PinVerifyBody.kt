package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Phone and PIN are required; the null defaults of the flags are left out of the JSON. */
@Serializable
data class PinVerifyBody(
    val phone: String,
    val pin: String,
    val lockScreenUnlock: Boolean? = null,
    val deviceCode: String? = null,
)
