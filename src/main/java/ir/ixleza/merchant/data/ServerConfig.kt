package ir.ixleza.merchant.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The backend's base URL. It is the setting `base_url` of the preferences `server_config`
 * (runs and tests point it at the local stand-in); without it, the fixed default.
 */
object ServerConfig {
    const val DEFAULT_BASE_URL = "https://api.backend.example"
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("server_config", Context.MODE_PRIVATE)
    }

    /** Without a trailing slash. */
    fun baseUrl(): String =
        (prefs?.getString("base_url", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL).trimEnd('/')
}
