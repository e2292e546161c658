/*
 * Builds one IdentityVerifyBody from the phone, birth date and temporary token and sends it
 * through the KYC API taken from ServiceLocator. The response is returned unchanged.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.IdentityVerifyBody
import ir.ixleza.merchant.data.IdentityVerifyData
import ir.ixleza.merchant.data.ServiceLocator

internal suspend fun regBirthDateStepVerifyRequest(
    phone: String,
    bd: String,
    tempToken: String,
): ApiResponse<IdentityVerifyData> =
    ServiceLocator.kycApi.identityVerify(IdentityVerifyBody(phone, bd, tempToken))
