/*
 * Serializable holder for payment scan data, with amount, fee and total kept as strings rather
 * than numbers.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Every property has a null default, so kotlinx.serialization treats each as optional and an
 * absent key decodes to null.
 */
@Serializable
data class PaymentScanData(
    val resolution: ScanResolution? = null,
    val recipientType: String? = null,
    val recipientName: String? = null,
    val merchant: ScanMerchantInfo? = null,
    val amount: String? = null,
    val fee: String? = null,
    val total: String? = null,
    val description: String? = null
)
