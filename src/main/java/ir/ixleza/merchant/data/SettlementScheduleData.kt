package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

// ───── Settlement Schedule ─────────────────────────────────────────────────────

@Serializable
data class SettlementScheduleData(
    val config: SettlementScheduleConfig = SettlementScheduleConfig(),
    val source: String = "CATEGORY",
    val categoryName: String? = null,
    val nextRun: String? = null,
    val nextRunLabel: String? = null,
    val recentSettlements: List<RecentAutoSettlement> = emptyList(),
    val hasMore: Boolean = false,
    val summary: SettlementScheduleSummary = SettlementScheduleSummary()
)
