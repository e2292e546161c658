package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** How the scanned destination was resolved; every field defaults to null. */
@Serializable
data class ScanResolution(
    val kind: String? = null,
    val input: String? = null,
    val merchantCode: String? = null,
)
