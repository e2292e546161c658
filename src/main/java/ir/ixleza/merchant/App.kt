package ir.ixleza.merchant

import android.app.Application

/** Sets up what data/ needs before any screen, service or worker runs. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
