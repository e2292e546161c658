package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of GET /merchant/rewards; a missing list decodes as empty. */
@Serializable
data class AchievementsData(
    val achievements: List<Achievement> = emptyList(),
)
