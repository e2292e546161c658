package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.PaymentScanData
import ir.ixleza.merchant.data.ScanBody
import ir.ixleza.merchant.data.ServiceLocator

/**
 * Scans the destination for the given amount via the payment scan call.
 */
internal suspend fun checkMerchantRequest(
    destination: String,
    amountToman: Long,
): ApiResponse<PaymentScanData> =
    ServiceLocator.api.paymentScan(
        ScanBody(
            destination = destination,
            amount = amountToman * 10, // toman → rial
        ),
    )
