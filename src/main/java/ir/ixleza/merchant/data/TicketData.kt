/*
 * A serializable wrapper whose ticket field defaults to a newly constructed TicketMin.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable data class TicketData(val ticket: TicketMin = TicketMin())
