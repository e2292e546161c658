package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Location of a payment; latitude and longitude are required, accuracy (metres) is optional. */
@Serializable
data class GeoBody(
    val lat: Double,
    val lng: Double,
    val accuracy: Double? = null,
)
