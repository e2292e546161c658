/*
 * Wraps the refresh token rt in a LogoutBody, sends it to the api's logout call and returns that
 * response unchanged.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.LogoutBody
import ir.ixleza.merchant.data.MessageData
import ir.ixleza.merchant.data.ServiceLocator

internal suspend fun logoutRequest(rt: String): ApiResponse<MessageData> = ServiceLocator.api.logout(LogoutBody(rt))
