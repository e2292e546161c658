package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Latest app release: a build below minVersionCode must update; notes are bullet lines. */
@Serializable
data class AppReleaseData(
    val version: String = "",
    val versionFa: String = "",
    val versionCode: Int = 0,
    val minVersionCode: Int = 0,
    val notes: List<String> = emptyList(),
    val apkUrl: String = "",
    val releasedAt: String? = null,
)
