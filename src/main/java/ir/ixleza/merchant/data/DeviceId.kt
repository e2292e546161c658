package ir.ixleza.merchant.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

/**
 * Stable anonymous device identifier, persisted on first init.
 * Uses ANDROID_ID, falling back to a random UUID when it is unavailable.
 */
object DeviceId {
    private const val KEY = "device_id"
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("ixleza_merchant_device", Context.MODE_PRIVATE)
        // Writes only when no id is stored, so later inits keep the first value.
        if (prefs.getString(KEY, null) == null) {
            val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            prefs.edit().putString(KEY, androidId ?: UUID.randomUUID().toString()).apply()
        }
    }

    /**
     * Calling this before init throws, since prefs is lateinit.
     */
    fun get(): String = prefs.getString(KEY, "unknown") ?: "unknown"
}
