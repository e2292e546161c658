/*
 * Holds a merchant application's status as data that kotlinx.serialization can encode and decode.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any field is missing from the
 * input.
 */
@Serializable
data class ApplicationStatusData(
    val exists: Boolean = false,
    val role: String = "",
    val status: String = "",
    val rejectionReason: String? = null,
    val rejectedDocTypes: List<String> = emptyList(),
    val storeName: String? = null,
    val merchantCode: String? = null,
    val createdAt: String? = null,
    val shebaVerified: Boolean = false,
)
