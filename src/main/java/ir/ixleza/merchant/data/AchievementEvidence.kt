package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** One referral counted towards an achievement; every field has a default. */
@Serializable
data class AchievementEvidence(
    val id: String = "",
    val name: String? = null,
    val phoneMasked: String? = null,
    val at: String? = null,
)
