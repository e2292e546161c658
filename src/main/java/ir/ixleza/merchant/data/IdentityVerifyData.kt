/*
 * Serializable response in which every field has a default, so any absent key is optional when
 * decoded.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class IdentityVerifyData(
    val message: String = "",
    val identity: IdentityNames? = null,
    val tempToken: String = "",
)
