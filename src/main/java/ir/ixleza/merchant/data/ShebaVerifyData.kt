/*
 * Serializable record pairing a matched flag with optional strings such as owner name, bank name
 * and message.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that lacks a key gives matched false and the rest
 * null.
 */
@Serializable
data class ShebaVerifyData(
    val matched: Boolean = false,
    val verificationId: String? = null,
    val ownerName: String? = null,
    val bankName: String? = null,
    val matchVia: String? = null,
    val message: String? = null,
)
