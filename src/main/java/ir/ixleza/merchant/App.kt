package ir.ixleza.merchant

import android.app.Application
import androidx.work.Configuration
import ir.ixleza.merchant.data.Fcm
import ir.ixleza.merchant.data.NotifPollWorker
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.SystemNotif

/** Sets up what data/ needs before any screen, service or worker runs. */
class App : Application(), Configuration.Provider {
    /** WorkManager starts from this where the startup provider has not run (as under Robolectric). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        Fcm.init(this)
        SystemNotif.init(this)
        NotifPollWorker.schedule(this)
    }
}
