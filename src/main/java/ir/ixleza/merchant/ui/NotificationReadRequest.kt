/*
 * Marks a notification read by its raw row id through the shared API.
 */
package ir.ixleza.merchant.ui

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.MessageData
import ir.ixleza.merchant.data.ServiceLocator

internal suspend fun notificationReadRequest(rowId: String): ApiResponse<MessageData> =
    ServiceLocator.api.notificationRead(rowId)
