/*
 * Serializable pairing of a payment reference string with its GeoBody location.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentGeoBody(val reference: String, val geo: GeoBody)
