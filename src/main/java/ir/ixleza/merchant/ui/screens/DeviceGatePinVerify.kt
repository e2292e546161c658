/*
 * Sends the phone and the pin state's current value to the pin verify endpoint and returns that
 * call's result unchanged.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.PinVerifyBody
import ir.ixleza.merchant.data.ServiceLocator

internal suspend fun deviceGatePinVerify(phone: String, pin: MutableState<String>) =
    ServiceLocator.api.pinVerify(
        PinVerifyBody(
            phone = phone,
            pin = pin.value,
        ),
    )
