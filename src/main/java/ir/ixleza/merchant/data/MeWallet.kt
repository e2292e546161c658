package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

// /auth/me wallet block. All fields optional with defaults, so a missing field degrades to its
// default instead of failing the whole /auth/me fetch.
@Serializable data class MeWallet(
    val balance: String = "0",
    val currency: String = "IRR",
    val cardNumber: String? = null,
    val isVanityCard: Boolean = false,
)
