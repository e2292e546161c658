package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of POST /merchant/rewards/claim: the kind of reward issued (COUPON or WALLET_CREDIT). */
@Serializable
data class ClaimData(
    val kind: String? = null,
)
