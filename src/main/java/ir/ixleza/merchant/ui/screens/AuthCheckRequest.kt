/*
 * Both functions wrap the given phone string in PhoneBody, send it to ServiceLocator.api.authCheck
 * and return the response unchanged; only visibility and parameter name differ.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.AuthCheckData
import ir.ixleza.merchant.data.PhoneBody
import ir.ixleza.merchant.data.ServiceLocator

suspend fun authCheckRequest(phone: String): ApiResponse<AuthCheckData> =
    ServiceLocator.api.authCheck(PhoneBody(phone))

internal suspend fun requestAuthCheck(normPhone: String): ApiResponse<AuthCheckData> =
    ServiceLocator.api.authCheck(PhoneBody(normPhone))
