/*
 * Holds one day's count and volume as a serializable record.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Volume is kept as text and defaults to "0".
 */
@Serializable
data class DayPoint(val day: String = "", val count: Int = 0, val volumeToman: String = "0")
