package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** One ad of the receive-screen banner; every field has a default. */
@Serializable
data class AdItem(
    val id: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val merchantCode: String? = null,
)
