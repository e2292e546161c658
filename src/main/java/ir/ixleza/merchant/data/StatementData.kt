/*
 * Serializable statement with preview rows and optional in and out totals as strings.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Defaults let fields missing from input decode as an empty list or null.
 */
@Serializable
data class StatementData(
    val preview: List<StatementRow> = emptyList(),
    val totalIn: String? = null,
    val totalOut: String? = null,
)
