/*
 * Sends phone.value, as read at call time, with pin and the optional code in a PinVerifyBody whose
 * third field is null, returning the response unchanged.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.LoginData
import ir.ixleza.merchant.data.PinVerifyBody
import ir.ixleza.merchant.data.ServiceLocator

suspend fun pinVerifyRequest(pin: String, code: String?, phone: MutableState<String>): ApiResponse<LoginData> =
    ServiceLocator.api.pinVerify(PinVerifyBody(phone.value, pin, null, code))
