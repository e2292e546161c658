/*
 * Serializable wrapper holding a Voucher list that defaults to empty when absent.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class VouchersData(
    val vouchers: List<Voucher> = emptyList()
)
