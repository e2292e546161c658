package ir.ixleza.merchant

import android.app.Application
import ir.ixleza.merchant.data.Fcm
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.SystemNotif

/** Sets up what data/ needs before any screen, service or worker runs. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        Fcm.init(this)
        SystemNotif.init(this)
    }
}
