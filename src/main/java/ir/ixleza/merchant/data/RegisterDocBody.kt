/*
 * Holds a document's name, type and data URL for kotlinx.serialization encoding.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDocBody(
    val name: String,
    val type: String,
    val dataUrl: String,
)
