package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Wallet of GET /wallet; balance is rial as a string, defaulting to "0". */
@Serializable
data class WalletInfo(
    val balance: String = "0",
    val cardNumber: String? = null,
)
