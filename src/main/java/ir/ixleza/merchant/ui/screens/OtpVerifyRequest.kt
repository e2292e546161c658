/*
 * Posts the phone and entered code to the OTP verify endpoint and returns the raw API response
 * without interpreting it.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.OtpVerifyBody
import ir.ixleza.merchant.data.OtpVerifyData
import ir.ixleza.merchant.data.ServiceLocator

internal suspend fun requestOtpVerify(phone: String, code: String): ApiResponse<OtpVerifyData> =
    ServiceLocator.api.otpVerify(OtpVerifyBody(phone, code))
