package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** One notification row; createdAt is an ISO timestamp and data a JSON object as a string. */
@Serializable
data class NotificationItem(
    val id: String = "",
    val type: String = "",
    val title: String = "",
    val body: String? = null,
    val cleanBody: String? = null,
    val image: String? = null,
    val data: String? = null,
    val isRead: Boolean = false,
    val createdAt: String? = null,
)
