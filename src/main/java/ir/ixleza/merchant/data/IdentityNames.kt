package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Names from the civil registry; every field has a default, so IdentityNames() is empty. */
@Serializable
data class IdentityNames(
    val firstName: String = "",
    val lastName: String = "",
    val fatherName: String? = null,
)
