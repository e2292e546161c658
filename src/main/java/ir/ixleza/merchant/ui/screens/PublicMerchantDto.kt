package ir.ixleza.merchant.ui.screens

import kotlinx.serialization.Serializable

/** Public profile of a merchant looked up by code; every field has a default, so partial bodies decode. */
@Serializable
data class PublicMerchantDto(
    val storeName: String = "",
    val merchantCode: String = "",
    val category: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val hours: List<PublicStoreHourDto>? = null,
)
