/*
 * Holds one required sheba string in a kotlinx-serializable class.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class ShebaBody(
    val sheba: String,
)
