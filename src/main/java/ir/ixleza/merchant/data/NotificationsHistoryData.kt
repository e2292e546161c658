package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** One page of GET /notifications/history; a missing list decodes as empty. */
@Serializable
data class NotificationsHistoryData(
    val notifications: List<NotificationItem> = emptyList(),
    val total: Int = 0,
)
