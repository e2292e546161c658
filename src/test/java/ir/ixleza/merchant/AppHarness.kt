package ir.ixleza.merchant

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.LoginData
import ir.ixleza.merchant.data.PinVerifyBody
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.Session
import ir.ixleza.merchant.data.callApi
import kotlinx.coroutines.runBlocking
import stubs.StubServer

/** Starts the server stand-in and points the app's base-URL setting (ServerConfig) at it. */
object AppHarness {
    const val PHONE = "09121111111"
    const val PIN = "1357"

    fun startServer(): StubServer {
        val server = StubServer()
        val url = server.start()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ctx.getSharedPreferences("server_config", Context.MODE_PRIVATE).edit().putString("base_url", url).commit()
        ServiceLocator.rebuildApi()
        return server
    }

    /**
     * Robolectric runs no manifest providers, so the process lifecycle that the live channel follows
     * is started here as androidx.startup's provider starts it on a device.
     */
    fun startProcessLifecycle() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        ProcessLifecycleOwner::class.java.getDeclaredMethod("init\$lifecycle_process_release", Context::class.java)
            .apply { isAccessible = true }.invoke(null, app)
    }

    /** Logs in through the app's own API (confirming this device on first use) and keeps the tokens. */
    fun login(phone: String = PHONE, pin: String = PIN, keepPhone: Boolean = false): LoginData = runBlocking {
        suspend fun verify(code: String?) =
            (callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, pin, null, code)) } as ApiOutcome.Ok).data
        var d = verify(null)
        if (d.deviceVerificationRequired == true) d = verify(d.devOtp)
        Session.saveTokens(d.accessToken, d.refreshToken)
        if (keepPhone) Prefs.lastPhone = phone
        d
    }
}
