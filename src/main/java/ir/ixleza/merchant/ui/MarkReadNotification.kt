/*
 * Marks one notification as read, identified by its id, through the ServiceLocator API.
 */
package ir.ixleza.merchant.ui

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.MessageData
import ir.ixleza.merchant.data.ServiceLocator

suspend fun markReadNotification(id: String): ApiResponse<MessageData> {
    // The id is forwarded unchanged.
    return ServiceLocator.api.notificationRead(id)
}
