/*
 * Marks one notification read by passing that item's id to the shared API.
 */
package ir.ixleza.merchant.ui

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.MessageData
import ir.ixleza.merchant.data.NotificationItem
import ir.ixleza.merchant.data.ServiceLocator

internal suspend fun notificationReadItemRequest(item: NotificationItem): ApiResponse<MessageData> =
    ServiceLocator.api.notificationRead(item.id)
