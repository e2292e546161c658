/*
 * Turns Firebase push messages into merchant-facing notifications and in-app events.
 * onMessageReceived sorts each message into one of three branches: announcements are stored in
 * AnnouncementStore and shown with an optional image; payments go to handlePayment; every other
 * type becomes an event or settlement notification. When the app is in the foreground, a payment
 * is handed to Fcm.paymentIncoming. Otherwise the payment is posted as a notification and spoken,
 * either through PaymentVoiceService or inline under a wake lock. onNewToken saves a refreshed
 * token to Prefs and then re-registers the device.
 */
package ir.ixleza.merchant.data

import android.os.PowerManager
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.TtsSpeaker
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class FcmService : FirebaseMessagingService() {
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        val title = msg.notification?.title ?: d["title"]
            ?: "پذیرنده کیف پول الکترونیکی کارنیلا"
        // A message with no body in either the notification or the data payload is dropped without
        // any notification.
        val body = msg.notification?.body ?: d["body"] ?: return
        val type = d["type"]?.uppercase().orEmpty()
        // Untagged messages get a tag built from the message id, or the current time if there is
        // none, so they don't all share one tag.
        val tag = d["tag"] ?: "fcm-${msg.messageId ?: System.currentTimeMillis()}"
        // An explicit image in the data payload takes precedence over one parsed from the body.
        val artParsed = NotifArt.parse(body)
        // If parsing leaves only whitespace, the raw body is shown instead.
        val displayText = artParsed.cleanText.ifBlank { body }
        val imageUrl = d["image"] ?: artParsed.images.firstOrNull()
        // This check runs before the type switch, so a PAYMENT message whose tag starts with
        // announcement- is handled as an announcement.
        val isAnnouncement = type == "ANNOUNCEMENT" || tag.startsWith("announcement-")
        if (isAnnouncement) {
            val at = System.currentTimeMillis()
            // Tags of the form announcement-<uuid> carry the server UUID; other tags have none.
            val uuid = tag.removePrefix("announcement-").takeIf { it != tag }
            AnnouncementStore.add(
                AnnouncementStore.Entry(
                    tag = tag, title = title, body = displayText,
                    imageUrl = imageUrl, at = at, uuid = uuid
                )
            )
            // If the image fails to load, the announcement is still posted without a large
            // picture.
            val big = imageUrl?.let { runCatching { NotifArt.loadBitmap(applicationContext, it) }.getOrNull() }
            SystemNotif.notify(this, SystemNotif.CH_ANNOUNCE, tag, displayText, title, big, true)
            return
        }
        if (type == "PAYMENT") {
            handlePayment(tag, title, displayText, d, isAppInForeground())
            return
        }
        Prefs.addFcmTag(tag)
        val channel = when (type) {
            "SETTLEMENT" -> SystemNotif.CH_PAYMENTS
            else -> SystemNotif.CH_EVENTS
        }
        SystemNotif.notify(this, channel, tag, displayText, title)
    }

    private fun handlePayment(tag: String, title: String, body: String, d: Map<String, String>, inForeground: Boolean) {
        // While Realtime.connected is true, the payment is neither recorded nor shown here.
        if (Realtime.connected) return
        Prefs.addFcmTag(tag)
        // A missing or non-numeric amount becomes 0, which later suppresses speech.
        val amount = d["amount"]?.toLongOrNull() ?: 0L
        val card = (d["payerCard"]?.takeIf { it.isNotBlank() })
            ?: Regex("از (حساب [^ ]+)").find(body)?.groupValues?.get(1)
        // In the foreground, no system notification is posted; the payment goes only to Fcm.
        if (inForeground) {
            Fcm.paymentIncoming(Fcm.IncomingPayment(amount, card, d["reference"]))
            return
        }
        SystemNotif.notify(this, SystemNotif.CH_PAYMENTS, tag, body, title)
        if (PaymentVoiceService.start(this, amount, tag, title, body)) return
        // The voice service could not start: speak and refresh the balance here under a bounded wake lock.
        val appCtx = applicationContext
        // The 40 s lock outlasts the 35 s timeout, and non-reference-counted mode lets the single
        // release in finally free it.
        val wake = acquireVoiceWakeLock(40_000L)
        try {
            runBlocking {
                // On expiry, withTimeout throws, and the outer catch ends the work quietly.
                withTimeout(35_000) {
                    if (Prefs.voice && amount > 0L) {
                        val spoken = CompletableDeferred<Unit>()
                        // An amount of 120000 is announced as 12000.
                        TtsSpeaker.announce(appCtx, amount / 10, "deposit") {
                            spoken.complete(Unit)
                        }
                        // A failed or cancelled wait is ignored so the balance refresh still runs.
                        try { spoken.await() } catch (_: Throwable) {}
                    }
                    val outcome = callApi { ServiceLocator.api.wallet() }
                    if (outcome is ApiOutcome.Ok) {
                        LiveStore.set(outcome.data.balance.toLongOrNull())
                        val balance = outcome.data.balance.toLongOrNull()?.let { Fmt.tomanOf(it) }
                        val date = Fmt.jalaliTodayFull()
                        // The follow-up notification reuses the payment's tag and is posted only
                        // when the balance parses as a number.
                        if (balance != null) {
                            SystemNotif.notify(
                                appCtx, SystemNotif.CH_PAYMENTS, tag,
                                "$body\nموجودی جدید: $balance تومان\n$date",
                                title
                            )
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            // Speech and the balance refresh are best-effort.
        } finally {
            runCatching { wake?.release() }
        }
    }

    /**
     * Returns null if the lock can't be obtained; the caller then runs without one.
     */
    private fun acquireVoiceWakeLock(maxMs: Long): PowerManager.WakeLock? {
        return try {
            val power = getSystemService(POWER_SERVICE) as PowerManager
            power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "ixleza:merchant-payment-voice"
            ).apply { setReferenceCounted(false); acquire(maxMs) }
        } catch (e: Exception) {
            Log.w("IxlezaMerchantFcm", "wake lock denied", e)
            null
        }
    }

    private fun isAppInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    override fun onNewToken(token: String) {
        Log.d("IxlezaMerchantFcm", "onNewToken")
        // The token is saved to Prefs before Fcm.registerDevice is called.
        Prefs.fcmToken = token
        Fcm.registerDevice()
    }
}
