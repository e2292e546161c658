package ir.ixleza.merchant.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** The logged-in session: access and refresh tokens kept in SharedPreferences. */
object Session {
    private lateinit var prefs: SharedPreferences
    private val _expired = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** Messages telling that the session ended on the server; the app root logs out on each. */
    val expired: SharedFlow<String> = _expired

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("ixleza_session", Context.MODE_PRIVATE)
    }

    fun access(): String? = prefs.getString("access", null)

    fun currentRefresh(): String? = prefs.getString("refresh", null)

    fun hasSession(): Boolean = !access().isNullOrBlank()

    fun saveTokens(access: String, refresh: String) {
        prefs.edit().putString("access", access).putString("refresh", refresh).apply()
    }

    fun saveAccess(access: String) {
        prefs.edit().putString("access", access).apply()
    }

    fun clear() {
        prefs.edit().remove("access").remove("refresh").apply()
    }

    fun notifyExpired(msg: String?) {
        _expired.tryEmit(msg ?: "نشست شما به پایان رسید؛ لطفاً دوباره وارد شوید")
    }
}
