/*
 * Holds a merchant dashboard summary for kotlinx.serialization; each field has a default, so a
 * payload missing keys still decodes.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Money amounts are strings defaulting to "0", counts are Ints, and the series and transaction
 * lists default to empty.
 */
@Serializable
data class DashboardData(
    val merchant: DashboardMerchant? = null,
    val todayIncome: String = "0",
    val todayCount: Int = 0,
    val totalBalance: String = "0",
    val unsettledAmount: String = "0",
    val pendingSettlementsAmount: String = "0",
    val unreadNotifications: Int = 0,
    val weeklySeries: List<DayPoint> = emptyList(),
    val weekIncome: String = "0",
    val weekCount: Int = 0,
    val monthlySeries: List<DayPoint> = emptyList(),
    val recentTransactions: List<FeedTxn> = emptyList(),
)
