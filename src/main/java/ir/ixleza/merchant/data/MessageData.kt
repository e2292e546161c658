/*
 * Serializable wrapper whose optional message decodes as null when the field is absent.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageData(
    val message: String? = null
)
