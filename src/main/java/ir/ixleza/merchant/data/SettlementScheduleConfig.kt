/*
 * Serializable settlement schedule settings, with a default for every field, so missing keys
 * decode as disabled, DAILY, at "01:00".
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * The threshold and the time are kept as strings, not numbers.
 */
@Serializable
data class SettlementScheduleConfig(
    val enabled: Boolean = false,
    val frequency: String = "DAILY",
    val dayOfWeek: Int = 0,
    val dayOfMonth: Int = 1,
    val time: String = "01:00",
    val thresholdRial: String = "0",
    val targetSheba: String? = null,
    val settleMode: String = "FULL",
    val pausedUntil: String? = null
)
