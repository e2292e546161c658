/*
 * Serializable holder for three optional QR code fields, each null when absent.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class QrData(
    val qrCodeUrl: String? = null,
    val qrCodeDataUrl: String? = null,
    val staticQrData: String? = null,
)
