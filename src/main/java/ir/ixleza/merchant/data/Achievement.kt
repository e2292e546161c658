package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** One merchant reward: progress towards threshold, then a coupon or wallet credit once claimed. */
@Serializable
data class Achievement(
    val id: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val icon: String? = null,
    val status: String = "",
    val progress: Int = 0,
    val threshold: Int = 0,
    val stepsRemaining: Int? = null,
    val rewardKind: String? = null,
    val amountToman: Long? = null,
    val redeemCategoryName: String? = null,
    val couponCode: String = "",
    val couponStatus: String? = null,
    val couponExpiresAt: String? = null,
    val evidence: List<AchievementEvidence> = emptyList(),
)
