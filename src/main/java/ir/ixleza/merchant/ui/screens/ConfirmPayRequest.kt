package ir.ixleza.merchant.ui.screens

import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.GeoBody
import ir.ixleza.merchant.data.MerchantPayBody
import ir.ixleza.merchant.data.PaymentConfirmData
import ir.ixleza.merchant.data.ServiceLocator

/**
 * Sends the merchant payment with the idempotency key the caller generated.
 * A blank description, or the blank PIN of a fingerprint confirmation, is sent as null.
 */
internal suspend fun confirmPayRequest(
    idemKey: String,
    apiDestination: String,
    amountToman: Long,
    gatePin: String,
    geo: GeoBody?,
    descriptionState: MutableState<String>,
): ApiResponse<PaymentConfirmData> =
    ServiceLocator.api.merchantPay(
        idemKey,
        MerchantPayBody(
            destination = apiDestination,
            amount = amountToman * 10, // toman → rial
            description = descriptionState.value.takeIf { it.isNotBlank() },
            pin = gatePin.takeIf { it.isNotBlank() },
            geo = geo,
        ),
    )
