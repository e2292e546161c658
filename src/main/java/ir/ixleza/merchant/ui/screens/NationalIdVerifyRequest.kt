/*
 * Sends the phone, the temporary token and the national code to the KYC verify endpoint, reading
 * nc at call time, and returns the raw response.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.runtime.MutableState

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.NcVerifyBody
import ir.ixleza.merchant.data.NcVerifyData
import ir.ixleza.merchant.data.ServiceLocator

internal suspend fun requestNationalIdVerify(
    phone: String,
    tempToken: String,
    nc: MutableState<String>
): ApiResponse<NcVerifyData> =
    ServiceLocator.kycApi.nationalIdVerify(NcVerifyBody(phone, nc.value, tempToken))
