/*
 * Serializable closed flag with open and close time strings; missing fields default to open with
 * empty times.
 */
package ir.ixleza.merchant.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class PublicStoreHourDto(
    val isClosed: Boolean = false,
    val openTime: String = "",
    val closeTime: String = "",
)
