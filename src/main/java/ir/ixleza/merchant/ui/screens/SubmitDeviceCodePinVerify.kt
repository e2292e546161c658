/*
 * Verifies a pin plus a device code through the shared API and returns the login response.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.LoginData
import ir.ixleza.merchant.data.PinVerifyBody
import ir.ixleza.merchant.data.ServiceLocator

/**
 * Both states are read once when the body is built, so later edits don't alter a sent request.
 */
internal suspend fun submitDeviceCodePinVerify(
    phone: String,
    pin: MutableState<String>,
    deviceCode: MutableState<String>,
): ApiResponse<LoginData> = ServiceLocator.api.pinVerify(
    PinVerifyBody(
        phone = phone,
        pin = pin.value,
        deviceCode = deviceCode.value,
    ),
)
