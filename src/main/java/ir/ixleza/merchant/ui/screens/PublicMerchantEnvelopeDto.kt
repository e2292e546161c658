/*
 * Serializable wrapper: a success flag plus optional merchant data or ApiError, each defaulting
 * when absent.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiError
import kotlinx.serialization.Serializable

@Serializable
internal data class PublicMerchantEnvelopeDto(
    val success: Boolean = false,
    val data: PublicMerchantDto? = null,
    val error: ApiError? = null,
)
