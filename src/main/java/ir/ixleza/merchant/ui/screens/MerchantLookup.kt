/*
 * Three lookup outcomes: Silent carries nothing, Found a merchant, NotFound an optional message.
 */
package ir.ixleza.merchant.ui.screens

internal sealed class MerchantLookup {
    data object Silent : MerchantLookup()
    data class Found(val merchant: PublicMerchantDto) : MerchantLookup()
    data class NotFound(val message: String?) : MerchantLookup()
}
