package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Subject and message are required; a null category is left out of the JSON. */
@Serializable
data class CreateTicketBody(
    val subject: String,
    val message: String,
    val category: String? = null,
)
