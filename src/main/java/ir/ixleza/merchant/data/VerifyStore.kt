/*
 * Serializable store record whose defaults fill any missing name, code or category.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class VerifyStore(
    val name: String = "",
    val code: String = "",
    val category: String? = null
)
