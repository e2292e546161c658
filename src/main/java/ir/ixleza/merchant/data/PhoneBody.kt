package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Serialized as a one-field object whose key is phone. */
@Serializable
data class PhoneBody(
    val phone: String,
)
