/*
 * Serializable device-registration body: a messaging token plus a platform tag with a default.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegBody(
    val token: String,
    val platform: String = "android-merchant",
)
