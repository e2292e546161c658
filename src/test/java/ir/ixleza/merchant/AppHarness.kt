package ir.ixleza.merchant

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.ixleza.merchant.data.ServiceLocator
import stubs.StubServer

/** Starts the server stand-in and points the app's base-URL setting (ServerConfig) at it. */
object AppHarness {
    fun startServer(): StubServer {
        val server = StubServer()
        val url = server.start()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ctx.getSharedPreferences("server_config", Context.MODE_PRIVATE).edit().putString("base_url", url).commit()
        ServiceLocator.rebuildApi()
        return server
    }
}
