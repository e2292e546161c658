/*
 * Plays a spoken announcement for an incoming payment and then posts a notification with the
 * refreshed wallet balance, running as a foreground service with a partial wake lock. Callers use
 * the companion start function, which packs the amount, tag, title and body into an intent. Each
 * onStartCommand promotes the service to the foreground, takes the wake lock and launches one job
 * on an IO scope. The job speaks first and then fetches the wallet, and all of it is capped by a
 * hard timeout. A shared counter of live jobs lets only the last job to finish remove the
 * notification and stop the service.
 */
package ir.ixleza.merchant.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import ir.ixleza.merchant.R
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.TtsSpeaker
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Foreground service that plays the payment amount announcement and then refreshes
 * the wallet balance notification, also while the screen is locked.
 */
class PaymentVoiceService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var wake: PowerManager.WakeLock? = null
    /** Jobs started and not yet ended; the last one to end retires the service. */
    private val running = AtomicInteger()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra gives 0, which skips the voice step but still refreshes the
        // balance.
        val amountRial = intent?.getLongExtra(EXTRA_AMOUNT_RIAL, 0L) ?: 0L
        val tag = intent?.getStringExtra(EXTRA_TAG) ?: "payment-voice"
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "پذیرنده کیف پول الکترونیکی نویرا"
        val body = intent?.getStringExtra(EXTRA_BODY) ?: ""

        startInForeground()
        acquireWakeLock()

        // The count is raised before launching, so a job that ends quickly cannot reach zero while
        // another start is pending; with two payments the count goes 1, 2, 1, 0, and only the
        // final zero calls retire.
        running.incrementAndGet()
        scope.launch {
            try {
                // Errors from speaking or from the API, and the timeout itself, are swallowed here
                // so the finally block always decrements the count.
                runCatching {
                    runBlocking {
                        withTimeout(HARD_CEILING_MS) {
                            // 1. PLAY VOICE ANNOUNCEMENT
                            if (Prefs.voice && amountRial > 0L) {
                                // The deferred completes from the speaker's callback; the await is
                                // bounded by the surrounding withTimeout, so a callback that never
                                // fires costs at most the ceiling.
                                val ready = CompletableDeferred<Unit>()
                                // The amount is divided by ten before speaking, so 150000 is
                                // announced as 15000.
                                TtsSpeaker.announce(
                                    this@PaymentVoiceService,
                                    amountRial / 10L,
                                    "deposit"
                                ) {
                                    ready.complete(Unit)
                                }
                                // Wait until the announcement signals completion
                                runCatching { ready.await() }
                            }

                            // 2. REFRESH WALLET BALANCE FROM API AND UPDATE LIVE STATE & NOTIFICATION
                            val res = callApi { ServiceLocator.api.wallet() }
                            if (res is ApiOutcome.Ok) {
                                val w = res.data
                                // A balance that does not parse as a number stores null.
                                LiveStore.set(w.balance.toLongOrNull())
                                val balToman = w.balance.toLongOrNull()?.let { Fmt.tomanOf(it) }
                                val dateTime = Fmt.jalaliTodayFull()
                                // The notification is only updated when the balance parsed;
                                // otherwise the earlier notification for this tag is left as it
                                // was.
                                if (balToman != null) {
                                    val fullBody = "$body\nموجودی جدید: $balToman تومان\n$dateTime"
                                    SystemNotif.notify(this@PaymentVoiceService, SystemNotif.CH_PAYMENTS, tag, fullBody, title)
                                }
                            }
                        }
                    }
                }
            } finally {
                // A job that ends while a later payment's job still runs leaves the service to it.
                if (running.decrementAndGet() == 0) retire()
            }
        }
        // The system will not restart this service with a null intent after killing it.
        return START_NOT_STICKY
    }

    private fun startInForeground() {
        try {
            ensureVoiceChannel()
            // The activity is loaded by name; if it cannot be found, the exception is caught
            // below.
            val tapIntent = Intent(this, Class.forName("ir.ixleza.merchant.MainActivity")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Android 12 and later reject PendingIntents that declare no mutability flag.
            val pi = PendingIntent.getActivity(this, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            
            val notif = NotificationCompat.Builder(this, SystemNotif.CH_VOICE)
                .setSmallIcon(R.drawable.ic_stat_ixleza)
                .setContentTitle("پذیرنده کیف پول الکترونیکی نویرا")
                .setContentText("در حال پخش صدای واریز…")
                .setContentIntent(pi)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build()

            // The overload that takes a foreground service type exists from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(VOICE_NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(VOICE_NOTIF_ID, notif)
            }
        } catch (e: Exception) {
            Log.w(TAG, "startForeground failed — falling back", e)
            // The job launched afterwards still runs and reaches retire through the counter.
            stopSelf()
        }
    }

    private fun ensureVoiceChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Re-creating an existing channel does not reset the importance or sound settings the
            // user has changed, so calling this on every start is harmless.
            val ch = NotificationChannel(SystemNotif.CH_VOICE, "پخش صدای واریز", NotificationManager.IMPORTANCE_LOW)
            ch.description = "نمایش لحظه‌ای هنگام پخش صدای واریز روی گوشی قفل‌شده — بی‌صدا"
            ch.setSound(null, null)
            ch.enableVibration(false)
            nm.createNotificationChannel(ch)
        }
    }

    private fun acquireWakeLock() {
        wake = try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "novira:merchant-voice-fgs").apply {
                // Without reference counting, a single release ends the lock no matter how many
                // times it was acquired.
                setReferenceCounted(false)
                // The 45 second timeout is longer than the 35 second job ceiling, so the lock
                // covers a capped job and still expires on its own if it is never released.
                acquire(45_000L)
            }
        } catch (e: Exception) {
            Log.w(TAG, "wake lock denied", e)
            null
        }
    }

    private fun retire() {
        runCatching { wake?.release() }
        try {
            wake = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The foreground notification is removed and not left behind after the service
                // stops.
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                @Suppress("DEPRECATION")
                stopForeground(true)
            }
        } finally {
            // This runs in finally, so the service is stopped even if stopForeground throws.
            stopSelf()
        }
    }

    override fun onDestroy() {
        runCatching { wake?.release() }
        wake = null
        // Cancelling the scope ends any jobs still running when the system destroys the service.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "NoviraPayVoice"
        const val VOICE_NOTIF_ID = 41800
        private const val HARD_CEILING_MS = 35_000L
        const val ACTION_PLAY = "ir.ixleza.merchant.action.PLAY_PAYMENT_VOICE"
        const val EXTRA_AMOUNT_RIAL = "amount_rial"
        const val EXTRA_TAG = "tag"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"

        /**
         * Starts the voice service. Returns false if the start was refused,
         * so the caller can fall back to playing the announcement inline.
         */
        fun start(ctx: Context, amountRial: Long, tag: String, title: String, body: String): Boolean {
            return try {
                val intent = Intent(ctx, PaymentVoiceService::class.java).apply {
                    action = ACTION_PLAY
                    putExtra(EXTRA_AMOUNT_RIAL, amountRial)
                    putExtra(EXTRA_TAG, tag)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_BODY, body)
                }
                // From Android O the service must call startForeground soon after this call, which
                // onStartCommand does before anything else.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
                true
            } catch (e: Exception) {
                Log.w(TAG, "voice FGS start refused — inline fallback", e)
                false
            }
        }
    }
}
