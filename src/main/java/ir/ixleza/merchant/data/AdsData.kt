package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of GET /ads; the banner shows only when enabled and items is not empty. */
@Serializable
data class AdsData(
    val enabled: Boolean = false,
    val items: List<AdItem> = emptyList(),
)
