/*
 * Sends a receipt reference and its signature to the API's verifyReceipt call inside a
 * VerifyReceiptBody and returns the response it suspends for.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.VerifyReceiptBody
import ir.ixleza.merchant.data.VerifyReceiptData

internal suspend fun verifyReceiptRequest(ref: String, sig: String): ApiResponse<VerifyReceiptData> =
    ServiceLocator.api.verifyReceipt(VerifyReceiptBody(reference = ref, sig = sig))
