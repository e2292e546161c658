package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of GET /notifications; a missing list decodes as empty. */
@Serializable
data class NotificationsData(
    val notifications: List<NotificationItem> = emptyList(),
)
