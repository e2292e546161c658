package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Minimal ticket of POST /tickets; every field has a default. */
@Serializable
data class TicketMin(
    val id: String = "",
    val subject: String = "",
    val status: String = "",
)
