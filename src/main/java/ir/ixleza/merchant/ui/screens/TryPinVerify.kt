/*
 * Verifies a pin given as a plain String for the phone, with the lockScreenUnlock flag set to
 * true.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.LoginData
import ir.ixleza.merchant.data.PinVerifyBody
import ir.ixleza.merchant.data.ServiceLocator

internal suspend fun tryPinVerify(phone: String, p: String): ApiResponse<LoginData> =
        ServiceLocator.api.pinVerify(
            PinVerifyBody(
                phone = phone,
                pin = p,
                lockScreenUnlock = true,
            ),
        )
