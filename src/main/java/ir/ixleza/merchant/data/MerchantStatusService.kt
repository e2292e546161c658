/*
 * Keeps a foreground service alive that shows the store's cash balance and today's Jalali date in
 * one ongoing notification, and it stops itself when there is no session. The companion's start,
 * stop and exitApp are the outside entry points, and the @Volatile exitRequested flag is shared
 * with onStartCommand and onTaskRemoved. Balance changes from LiveStore, a ten-minute date check
 * and every onStartCommand all go through post(). post() rebuilds the notification and re-promotes
 * the service under NOTIF_ID. If the user swipes the task away, an alarm restarts the service
 * about 1.5 s later unless exitApp set the flag first.
 */
package ir.ixleza.merchant.data

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import ir.ixleza.merchant.MainActivity
import ir.ixleza.merchant.R
import ir.ixleza.merchant.ui.Fmt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * سرویس نمایش وضعیت صندوق فروشگاه روی نوار اعلان (نسخهٔ پذیرنده).
 *
 * موجودی صندوق و تاریخ شمسی را در یک اعلان پایدار نشان می‌دهد و
 * فقط در صورت داشتن ورود (Session.hasSession) فعال است.
 */
class MerchantStatusService : Service() {

    /**
     * RC_RESTART must stay identical in onTaskRemoved and exitApp, because AlarmManager.cancel
     * only finds an alarm whose PendingIntent matches on request code and intent.
     */
    companion object {
        const val CH_STORE = "ixleza_merchant_store_status"
        const val NOTIF_ID = 4310
        private const val RC_OPEN = 51
        private const val RC_RESTART = 53
        private const val RESTART_DELAY_MS = 1500L

        /** پرچم خروج کامل در همین فرآیند. */
        @Volatile
        private var exitRequested = false

        /**
         * This returns without starting anything when SystemNotif.canNotify is false. On the start
         * path, onStartCommand calls post(), which makes the startForeground call that
         * startForegroundService expects.
         */
        fun start(context: Context) {
            try {
                if (!SystemNotif.canNotify(context)) return
                ContextCompat.startForegroundService(
                    context, Intent(context, MerchantStatusService::class.java)
                )
            } catch (e: Exception) {
                Log.w("IxlezaMerchantNotif", "status service start failed", e)
            }
        }

        /**
         * Any exception from stopService is swallowed, so callers can use this without guarding
         * it.
         */
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, MerchantStatusService::class.java))
            } catch (_: Exception) {}
        }

        /**
         * خروج کامل از برنامه: اعلان را حذف می‌کند، آلارم بازگشت سرویس را
         * لغو می‌کند (بدون لغو آلارم، سرویس دوباره بر می‌گردد) و سرویس را
         * متوقف می‌کند.
         */
        fun exitApp(context: Context) {
            // The flag is set before the alarm is cancelled and the service is stopped. A start or
            // task-removed callback that runs meanwhile then sees it and does not reschedule.
            // Nothing in this class clears it.
            exitRequested = true
            try {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(NOTIF_ID)
            } catch (_: Exception) {}
            try {
                // This rebuilds the same PendingIntent that onTaskRemoved schedules, so cancel
                // removes that pending restart.
                val restart = PendingIntent.getService(
                    context, RC_RESTART,
                    Intent(context, MerchantStatusService::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(restart)
            } catch (_: Exception) {}
            try {
                context.stopService(Intent(context, MerchantStatusService::class.java))
            } catch (_: Exception) {}
        }
    }

    /**
     * With SupervisorJob, a failure in one launched coroutine does not cancel the other two.
     * Dispatchers.Main.immediate keeps post() on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var lastBalanceRial: Long? = null

    override fun onCreate() {
        super.onCreate()
        SystemNotif.ensureChannels(this)
        ensureStoreChannel()

        // This re-posts only when the balance differs from the last value seen here. The initial
        // null emission does not post, because last starts at null. onStartCommand posts in that
        // case.
        scope.launch {
            var last: Long? = null
            LiveStore.balanceRial.collect { v ->
                if (v != last) { last = v; post() }
            }
        }
        // The formatted date string is compared every 600_000 ms, which is 10 minutes. So the
        // shown date can lag up to 10 minutes after the day changes.
        scope.launch {
            var day = Fmt.jalaliTodayFull()
            while (true) {
                delay(600_000)
                val now = Fmt.jalaliTodayFull()
                if (now != day) { day = now; post() }
            }
        }
    }

    /**
     * The order is session check, exit check, post, optional fetch. Both refusals return
     * START_NOT_STICKY so the system does not restart the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!Session.hasSession()) {
            // بدون ورود: این سرویس برای پذیرنده معنایی ندارد.
            stopSelf()
            return START_NOT_STICKY
        }
        if (exitRequested) {
            // خروج کامل درخواست شده: دیگر بالا نیاییم.
            stopSelf()
            return START_NOT_STICKY
        }
        post()
        // The wallet is fetched only while the balance is unknown. If the balance string does not
        // parse, toLongOrNull gives null and the text stays "fetching". A parsed value goes
        // through LiveStore.set, so the collector in onCreate posts the update.
        if (LiveStore.balanceRial.value == null) {
            scope.launch {
                try {
                    val res = callApi { ServiceLocator.api.wallet() }
                    if (res is ApiOutcome.Ok) {
                        LiveStore.set(res.data.balance.toLongOrNull())
                    }
                } catch (_: Exception) {}
            }
        }
        // START_STICKY asks the system to recreate the service after the process is killed.
        return START_STICKY
    }

    /**
     * Example: if elapsedRealtime is 100000 when the task is removed, the restart alarm fires at
     * 101500. ELAPSED_REALTIME does not wake the device.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        if (!exitRequested && Session.hasSession()) {
            try {
                val restart = PendingIntent.getService(
                    this, RC_RESTART,
                    Intent(this, MerchantStatusService::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val at = SystemClock.elapsedRealtime() + RESTART_DELAY_MS
                try {
                    // Exact alarms can throw SecurityException when the app lacks exact-alarm
                    // permission. In that case the inexact set is used, which may fire later.
                    am.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME, at, restart
                    )
                } catch (_: SecurityException) {
                    am.set(AlarmManager.ELAPSED_REALTIME, at, restart)
                }
            } catch (_: Exception) {}
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancelling the scope ends the balance collector, the date loop and any wallet fetch still
     * running.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * This runs on every onCreate. Re-creating an existing channel ID does not reset the
     * importance the user chose.
     */
    private fun ensureStoreChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            CH_STORE, "وضعیت صندوق فروشگاه", NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "نمایش موجودی صندوق و تاریخ شمسی — همیشه فعال"
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)
    }

    /**
     * This is read fresh on each build. A theme switch therefore shows only on the next post().
     */
    private val isNight: Boolean
        get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /**
     * Here the balance is null-checked. A null balance shows placeholder text instead of a Toman
     * amount.
     */
    private fun buildNotification(): Notification {
        val bal = LiveStore.balanceRial.value
        lastBalanceRial = bal
        val balanceText = if (bal != null) {
            "موجودی ${Fmt.tomanOf(bal)} تومان"
        } else {
            "موجودی در حال دریافت…"
        }
        val dateText = Fmt.jalaliTodayFull()
        // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity if it is already on top instead of stacking
        // a new copy.
        val open = PendingIntent.getActivity(
            this, RC_OPEN,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val night = isNight
        val balColor = if (night) 0xFF7FD6A9.toInt() else 0xFF0B6B4F.toInt()
        val dateColor = if (night) 0xFFB6C2D9.toInt() else 0xFF5C6B84.toInt()

        // The collapsed and expanded layouts receive the same text and colors through decorate.
        val collapsed = RemoteViews(packageName, R.layout.notif_store_collapsed).also {
            decorate(balanceText, dateText, balColor, dateColor, it)
        }
        val expanded = RemoteViews(packageName, R.layout.notif_store_expanded).also {
            decorate(balanceText, dateText, balColor, dateColor, it)
        }

        // setOnlyAlertOnce and setSilent stop the repeated re-posts on each balance change from
        // alerting the user.
        return NotificationCompat.Builder(this, CH_STORE)
            .setSmallIcon(R.drawable.ic_stat_ixleza)
            .setCustomContentView(collapsed)
            .setCustomBigContentView(expanded)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(open)
            .build()
    }

    /**
     * Both layouts must contain notif_balance and notif_date, or these RemoteViews calls fail when
     * the notification is applied.
     */
    private fun decorate(
        balanceText: String,
        dateText: String,
        balColor: Int,
        dateColor: Int,
        rv: RemoteViews
    ) {
        rv.setTextViewText(R.id.notif_balance, balanceText)
        rv.setTextViewText(R.id.notif_date, dateText)
        rv.setTextColor(R.id.notif_balance, balColor)
        rv.setTextColor(R.id.notif_date, dateColor)
    }

    /**
     * Calling startForeground again with the same NOTIF_ID updates the existing notification in
     * place and keeps the service in the foreground. From API 34 on, a foreground service type is
     * passed. Failures are only logged.
     */
    private fun post() {
        try {
            val notification = buildNotification()
            if (Build.VERSION.SDK_INT >= 34) {
                ServiceCompat.startForeground(
                    this, NOTIF_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                ServiceCompat.startForeground(this, NOTIF_ID, notification, 0)
            }
        } catch (e: Exception) {
            Log.w("IxlezaMerchantNotif", "status post failed", e)
        }
    }
}
