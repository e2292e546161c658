package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Signed-in user of /auth/me and of login; every field has a default, so missing keys decode. */
@Serializable
data class MeUser(
    val phone: String = "",
    val role: String? = null,
    val cardNumber: String? = null,
    val nationalCode: String? = null,
    val nationalCodeMasked: String? = null,
    val identityVerifiedAt: String? = null,
    val createdAt: String? = null,
    val merchant: MeMerchant? = null,
)
