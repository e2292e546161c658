package ir.ixleza.merchant.data

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * FCM helper using the merchant topic.
 * Falls back to no-op if Firebase is not initialised.
 */
object Fcm {
    private var appCtx: Context? = null
    /**
     * SupervisorJob keeps one failed request from cancelling later launches.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        AnnouncementStore.init(ctx)
    }

    /** True when FirebaseApp was initialised. */
    val active: Boolean
        get() = try {
            val ctx = appCtx ?: return false
            FirebaseApp.getApps(ctx).isNotEmpty()
        } catch (_: Exception) { false }

    fun fetchTokenOnce() {
        val ctx = appCtx ?: return
        // Set only after Firebase is confirmed, so an early call can retry later; a failed token
        // fetch is never retried.
        if (attempted) return
        try {
            if (FirebaseApp.getApps(ctx).isEmpty()) return
            attempted = true
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { Prefs.fcmToken = it }
                .addOnFailureListener { /* ignore */ }
        } catch (_: Exception) { /* ignore */ }
    }
    private var attempted = false

    fun subscribeAll() {
        val ctx = appCtx ?: return
        try {
            if (FirebaseApp.getApps(ctx).isEmpty()) return
            FirebaseMessaging.getInstance().subscribeToTopic("all-merchants")
                .addOnFailureListener { /* ignore */ }
        } catch (_: Exception) { /* ignore */ }
    }

    fun registerDevice() {
        val ctx = appCtx ?: return
        if (!Session.hasSession()) return
        try {
            if (FirebaseApp.getApps(ctx).isEmpty()) return
            val cached = Prefs.fcmToken
            // A cached token is sent directly, skipping another Firebase fetch.
            if (cached != null) { sendRegister(cached); return }
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { sendRegister(it) }
                .addOnFailureListener { /* ignore */ }
        } catch (_: Exception) { /* ignore */ }
    }

    suspend fun deleteDevice() {
        // Needs both a stored token and a session; otherwise nothing is sent. Awaited, so the
        // token is deleted before the logout ends the session that owns it.
        val token = Prefs.fcmToken ?: return
        if (!Session.hasSession()) return
        try { ServiceLocator.api.deviceDelete(token) } catch (_: Exception) { /* best-effort */ }
    }

    private fun sendRegister(token: String) {
        // Cached before the request, so deleteDevice can still find the token if registering
        // fails.
        Prefs.fcmToken = token
        io.launch {
            try { ServiceLocator.api.deviceRegister(DeviceRegBody(token)) } catch (_: Exception) { /* ignore */ }
        }
    }

    // --- live payment events ---
    data class IncomingPayment(val amountRial: Long, val payerCard: String?, val reference: String?)

    /**
     * Holds up to four unread events; once full, or with no collector, tryEmit drops the payment.
     */
    private val _payments = MutableSharedFlow<IncomingPayment>(extraBufferCapacity = 4)
    val payments = _payments.asSharedFlow()

    fun paymentIncoming(p: IncomingPayment) { _payments.tryEmit(p) }
}
