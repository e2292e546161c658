/*
 * Serializable page of settlements; any missing field defaults to an empty first page of limit 10.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class SettlementsData(
    val settlements: List<Settlement> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 10
)
