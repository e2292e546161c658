package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** All four fields are required; the PIN is sent together with its confirmation. */
@Serializable
data class PinSetBody(
    val phone: String,
    val pin: String,
    val confirmPin: String,
    val tempToken: String,
)
