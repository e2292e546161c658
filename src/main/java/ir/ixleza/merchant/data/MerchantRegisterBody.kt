/*
 * Describes a merchant registration request as one serializable value holding store, owner and
 * document details.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/**
 * When constructing, fields with defaults can be left out: the optional store fields become null
 * and registeredFrom becomes ANDROID_APP.
 */
@Serializable
data class MerchantRegisterBody(
    val storeName: String,
    val categoryId: String? = null,
    val sheba: String,
    val ownerName: String,
    val ownerNationalCode: String,
    val storePhone: String? = null,
    val storeAddress: String? = null,
    val documents: List<RegisterDocBody>,
    val termsHash: String,
    val shebaVerificationId: String,
    val registeredFrom: String = "ANDROID_APP"
)
