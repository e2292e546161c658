package ir.ixleza.merchant.push

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.R
import ir.ixleza.merchant.data.AnnouncementStore
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.FcmService
import ir.ixleza.merchant.data.LiveStore
import ir.ixleza.merchant.data.MerchantStatusService
import ir.ixleza.merchant.data.NotifPollWorker
import ir.ixleza.merchant.data.NotificationItem
import ir.ixleza.merchant.data.PaymentVoiceService
import ir.ixleza.merchant.data.PinVerifyBody
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.Realtime
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.Session
import ir.ixleza.merchant.data.SystemNotif
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.StubServer

/** Jobs 19–21: push messages, the background poll, the store-status notification, the payment voice. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var server: StubServer

    private val POLL = "ixleza_merchant_notif_poll"

    @Before fun setUp() {
        server = AppHarness.startServer()
        // The permission the app asks for at its start (Android 13+).
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        LiveStore.set(null)
    }

    @After fun tearDown() {
        Realtime.stop()
        // A full exit lasts for the process; the next test is another start of the app.
        MerchantStatusService::class.java.getDeclaredField("exitRequested").apply { isAccessible = true }.setBoolean(null, false)
        server.shutdown()
    }

    private fun login() = runBlocking {
        val phone = server.seed.merchantPhone
        var d = (callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, server.seed.merchantPin)) } as ApiOutcome.Ok).data
        if (d.deviceVerificationRequired == true)
            d = (callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, server.seed.merchantPin, null, d.devOtp)) } as ApiOutcome.Ok).data
        Session.saveTokens(d.accessToken, d.refreshToken)
    }

    private fun rows(): List<NotificationItem> = runBlocking { (callApi { ServiceLocator.api.notifications() } as ApiOutcome.Ok).data.notifications }
    private fun balance(): Long = runBlocking { (callApi { ServiceLocator.api.wallet() } as ApiOutcome.Ok).data.balance.toLong() }

    private var msgId = 0
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(FcmService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("merchant@fcm.googleapis.com").setMessageId("m${++msgId}").setData(mapOf(*data)).build())

    private fun posted(tag: String): Notification? = nm.getNotification(tag, tag.hashCode() and 0x7FFFFFFF)
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
    private fun alerts(channel: String) = nm.allNotifications.filter { it.channelId == channel && it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }

    /** Runs the main looper until [cond] holds (services and TTS callbacks post to it from their threads). */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The TTS engine, first made by the app's announcement (which then sets its listener), reports ready with Persian installed. */
    private fun speechReadyLater() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("fa"))
        until("the speech engine") { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).utteranceProgressListener } != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /**
     * WorkManager is one per process, and Robolectric's process outlives each test's app: after the app's
     * own start has been checked, the app's WorkManager is started again for this test's app.
     */
    private fun workManagerOfThisApp(): WorkManager {
        val wm = WorkManager.getInstance(app)
        assertFalse(wm.getWorkInfosForUniqueWork(POLL).get().single().state.isFinished)
        // The run the app's start began must not poll beside this test's runs.
        wm.cancelAllWork().result.get()
        for (f in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        return WorkManager.getInstance(app)
    }

    /** One run of the poll worker through the app's WorkManager. */
    private fun poll(): WorkInfo {
        val wm = WorkManager.getInstance(app)
        val req = OneTimeWorkRequest.from(NotifPollWorker::class.java)
        wm.enqueue(req).result.get()
        var info: WorkInfo? = null
        until("the poll") { info = wm.getWorkInfoById(req.id).get(); info!!.state.isFinished }
        return info!!
    }

    @Test fun paymentInTheBackgroundIsShownSpokenAndUpdatedWithTheNewBalance() {
        login()
        val ref = server.customerPays(server.seed.merchantCode, 125_000)
        val row = rows().first { it.type == "PAYMENT_RECEIVED" }
        val tag = "PAYMENT_RECEIVED-$ref"
        push("type" to "payment", "tag" to tag, "title" to row.title, "body" to row.body!!, "amount" to "125000", "reference" to ref)

        val first = posted(tag)!!
        assertEquals(SystemNotif.CH_PAYMENTS, first.channelId)
        assertTrue(text(first), text(first).contains("${Fmt.tomanOf(125_000)} تومان"))
        // The voice service takes over: the amount is spoken, then the notification gets the new balance.
        val start = shadowOf(app).nextStartedService
        assertEquals(PaymentVoiceService::class.java.name, start.component!!.className)
        val voice = Robolectric.buildService(PaymentVoiceService::class.java, start).create().startCommand(0, 1)
        // The engine of this first voice after the start reports ready only now: the amount is still spoken.
        speechReadyLater()
        until("the new balance") { text(posted(tag)).contains("موجودی جدید") }
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.single().contains(Fmt.wordsFa(12_500)))
        val now = balance()
        assertTrue(text(posted(tag)), text(posted(tag)).contains("موجودی جدید: ${Fmt.tomanOf(now)} تومان"))
        assertEquals(now, LiveStore.balanceRial.value)
        until("the voice service to stop") { shadowOf(voice.get()).isStoppedBySelf }

        // Two payments close together: the voice that ends first leaves the service to the other one.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Waits without running the main looper, where the engine posts its callbacks to the listener set last
        // (the service is started directly, as its controller would run the looper).
        fun spoken(n: Int) { val end = System.currentTimeMillis() + 20_000; while (tts.spokenTextList.size < n) { check(System.currentTimeMillis() < end); Thread.sleep(20) } }
        val (a, b) = listOf(20_000L, 30_000L).map { server.customerPays(server.seed.merchantCode, it) to it }
        fun voiceOf(p: Pair<String, Long>) = Intent(app, PaymentVoiceService::class.java)
            .putExtra(PaymentVoiceService.EXTRA_AMOUNT_RIAL, p.second).putExtra(PaymentVoiceService.EXTRA_TAG, "PAYMENT_RECEIVED-${p.first}")
        val two = Robolectric.buildService(PaymentVoiceService::class.java).create().get()
        two.onStartCommand(voiceOf(a), 0, 1)
        spoken(2)
        val firstVoice = tts.utteranceProgressListener
        two.onStartCommand(voiceOf(b), 0, 2)
        spoken(3)
        until("the second new balance") { text(posted("PAYMENT_RECEIVED-${b.first}")).contains("موجودی جدید") }
        Thread.sleep(300)
        assertFalse(shadowOf(two).isStoppedBySelf)
        firstVoice.onDone(null)
        until("the first new balance") { text(posted("PAYMENT_RECEIVED-${a.first}")).contains("موجودی جدید") }
        until("the voice service to stop") { shadowOf(two).isStoppedBySelf }
    }

    @Test fun paymentPushWhileTheLiveChannelIsOpenIsDropped() {
        login()
        Realtime.start()
        until("the live channel") { Realtime.connected }
        val tag = "PAYMENT_RECEIVED-R1"
        push("type" to "PAYMENT", "tag" to tag, "body" to "۱۲٬۵۰۰ تومان به صندوق شما واریز شد", "amount" to "125000")
        assertNull(posted(tag))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(Prefs.hasFcmTag(tag))
    }

    @Test fun announcementIsStoredAndShownOnce() {
        workManagerOfThisApp()
        login()
        val broadcast = rows().first { it.type == "ADMIN_BROADCAST" }
        val tag = "announcement-${broadcast.id}"
        repeat(2) { push("type" to "ANNOUNCEMENT", "tag" to tag, "title" to broadcast.title, "body" to broadcast.body!!) }
        assertTrue(AnnouncementStore.hasServerId(broadcast.id))
        assertEquals(1, alerts(SystemNotif.CH_ANNOUNCE).size)
        assertEquals(broadcast.body, text(posted(tag)))
        // The poll knows it by its server id and does not show it again.
        NotifPollWorker.lastSeenIso = null
        assertEquals(WorkInfo.State.SUCCEEDED, poll().state)
        assertNull(posted("n-${broadcast.id.takeLast(8)}"))
        assertEquals(1, alerts(SystemNotif.CH_ANNOUNCE).size)
        // A newer announcement takes the place of the earlier one.
        push("type" to "announcement", "tag" to "announcement-2", "title" to "ساعت کاری", "body" to "پشتیبانی تا ساعت ۲۲ پاسخ می‌دهد.")
        assertNull(posted(tag))
        assertEquals(listOf("پشتیبانی تا ساعت ۲۲ پاسخ می‌دهد."), alerts(SystemNotif.CH_ANNOUNCE).map(::text))
    }

    @Test fun settlementAndOtherPushesGoToTheirChannels() {
        push("type" to "SETTLEMENT", "tag" to "SETTLEMENT-S1", "body" to "۲۰۰٬۰۰۰ تومان به حساب شما واریز شد")
        push("body" to "درخواست شما بررسی شد")
        push("type" to "SETTLEMENT", "tag" to "SETTLEMENT-S2")
        assertEquals(SystemNotif.CH_PAYMENTS, posted("SETTLEMENT-S1")!!.channelId)
        assertEquals(listOf("درخواست شما بررسی شد"), alerts(SystemNotif.CH_EVENTS).map(::text))
        // A message without a body is discarded.
        assertNull(posted("SETTLEMENT-S2"))
        assertTrue(Prefs.hasFcmTag("SETTLEMENT-S1"))
    }

    @Test fun pollPostsUnreadNotificationsNewerThanTheCursorAndAdvancesIt() {
        workManagerOfThisApp()
        login()
        val code = server.seed.merchantCode
        val (read, shown, fresh) = listOf(10_000L, 20_000L, 30_000L).map { server.customerPays(code, it) }
        fun row(ref: String) = rows().first { it.data?.contains(ref) == true }
        runBlocking { callApi { ServiceLocator.api.notificationRead(row(read).id) } }
        Prefs.addFcmTag("PAYMENT_RECEIVED-$shown")   // already shown by its push
        // The broadcast (2 hours old) and the payments are newer than the cursor, the settlement (a day old) is not.
        NotifPollWorker.lastSeenIso = Instant.now().minus(Duration.ofHours(3)).toString()

        assertEquals(WorkInfo.State.SUCCEEDED, poll().state)
        val all = rows()
        fun tagOf(n: NotificationItem) = "n-${n.id.takeLast(8)}"
        assertEquals(SystemNotif.CH_ANNOUNCE, posted(tagOf(all.first { it.type == "ADMIN_BROADCAST" }))?.channelId)
        assertEquals(listOf(row(fresh).body), alerts(SystemNotif.CH_EVENTS).map(::text))
        assertNull(posted(tagOf(all.first { it.type == "SETTLEMENT" })))
        assertEquals(all.maxOf { Instant.parse(it.createdAt) }, Instant.parse(NotifPollWorker.lastSeenIso))

        // Nothing new: the next run posts nothing.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        assertEquals(WorkInfo.State.SUCCEEDED, poll().state)
        assertTrue(nm.allNotifications.isEmpty())
    }

    private fun shown(rv: RemoteViews, id: Int) = rv.apply(app, FrameLayout(app)).findViewById<TextView>(id)!!.text.toString()

    @Test fun statusNotificationShowsTheBalanceAndDateAndExitRemovesIt() {
        login()
        MerchantStatusService.start(app)
        val start = shadowOf(app).nextStartedService
        assertEquals(MerchantStatusService::class.java.name, start.component!!.className)
        val ctl = Robolectric.buildService(MerchantStatusService::class.java, start).create().startCommand(0, 1)
        val svc = ctl.get()
        val expected = "موجودی ${Fmt.tomanOf(balance())} تومان"
        until("the balance") { nm.getNotification(MerchantStatusService.NOTIF_ID)?.let { shown(it.contentView, R.id.notif_balance) } == expected }
        val n = nm.getNotification(MerchantStatusService.NOTIF_ID)
        assertEquals(MerchantStatusService.CH_STORE, n.channelId)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(Fmt.jalaliTodayFull(), shown(n.contentView, R.id.notif_date))
        assertEquals(expected, shown(n.bigContentView, R.id.notif_balance))

        // Swiping the task away schedules the service's return; the exit of the home dialog undoes both.
        svc.onTaskRemoved(null)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(1, alarms.scheduledAlarms.size)
        MerchantStatusService.exitApp(app)
        assertNull(nm.getNotification(MerchantStatusService.NOTIF_ID))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(MerchantStatusService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        ctl.destroy()
    }

    @Test fun statusServiceStopsWithoutASession() {
        Session.clear()
        val svc = Robolectric.buildService(MerchantStatusService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertNull(nm.getNotification(MerchantStatusService.NOTIF_ID))
    }
}
