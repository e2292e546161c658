/*
 * Holds one merchant's display details; only name and code are required.
 */
package ir.ixleza.merchant.ui.screens

internal data class MerchantPick(
    val name: String, val code: String, val category: String?, val address: String?,
    val phone: String?, val hours: List<PublicStoreHourDto>?,
)
