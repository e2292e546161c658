/*
 * Serializable merchant category whose name and nameEn are both optional and become null when
 * missing from the input.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class MerchantCategory(val name: String? = null, val nameEn: String? = null)
