/*
 * Sets up the app's Android notification channels and posts alerts. notify checks canNotify, then
 * calls ensureChannels (guarded by the in-memory channelsReady flag), builds a PendingIntent that
 * opens MainActivity, posts the alert under a tag and an id taken from that tag, and then reposts
 * one silent group summary with a fixed tag and id. Announcements also use Prefs.lastAnnounceTag
 * to cancel the previous announcement. Any exception inside notify is swallowed.
 */
package ir.ixleza.merchant.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ir.ixleza.merchant.R

object SystemNotif {
    /**
     * Channel ids carry a _v2 suffix, and ensureChannels deletes the older unsuffixed ids listed
     * in v1ChannelIds.
     */
    const val CH_PAYMENTS = "ixleza_merchant_payments_v2"
    const val CH_EVENTS = "ixleza_merchant_events_v2"
    const val CH_UPDATES = "ixleza_merchant_updates_v2"
    const val CH_ANNOUNCE = "ixleza_merchant_announcements_v2"
    const val CH_VOICE = "ixleza_merchant_voice"

    /** Summary notification id for grouping all alerts under one collapsed entry. */
    private const val SUMMARY_TAG = "ixleza-merchant-alerts-summary"
    /**
     * The fixed tag and id make every notify call replace the one summary rather than add another.
     */
    private const val SUMMARY_ID = 7
    private const val GROUP_ALERTS = "ixleza_merchant_alerts"

    private val v1ChannelIds = setOf(
        "ixleza_merchant_payments",
        "ixleza_merchant_events",
        "ixleza_merchant_updates",
        "ixleza_merchant_announcements"
    )

    /**
     * This flag is held only in memory, so the channels are created again once per process.
     * Recreating an existing channel id leaves the settings the user changed alone.
     */
    private var channelsReady = false

    private fun defaultSoundUri(): Uri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    private fun soundAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    /** Create channels (idempotent) + remove deprecated v1 ids. */
    fun init(ctx: Context) { ensureChannels(ctx) }

    fun ensureChannels(ctx: Context) {
        if (channelsReady) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val sound = defaultSoundUri()
            val sa = soundAttributes()

            NotificationChannel(
                CH_PAYMENTS, "دریافت واریزی",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "اعلان واریز مشتری‌ها — صندوق فروشگاه"
                setSound(sound, sa)
                enableVibration(true)
                // The pattern alternates wait and vibrate times in milliseconds: start at once,
                // vibrate 120, pause 80, vibrate 120.
                vibrationPattern = longArrayOf(0, 120, 80, 120)
                mgr.createNotificationChannel(this)
            }
            NotificationChannel(
                CH_EVENTS, "سایر اعلان‌ها",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "اعلان‌های دیگر برنامهٔ پذیرنده"; setSound(sound, sa); mgr.createNotificationChannel(this) }
            NotificationChannel(
                CH_UPDATES, "نسخهٔ جدید برنامه",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "اطلاع‌رسانی انتشار نسخهٔ جدید پذیرنده کیف پول الکترونیکی نمونه"; setSound(sound, sa); mgr.createNotificationChannel(this) }
            NotificationChannel(
                CH_ANNOUNCE, "اطلاعیه‌های نمونه",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "پیام‌های مدیریت و اطلاعیه‌های نمونه — با زنگ و نمایش ویژه"
                setSound(sound, sa)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 180, 90, 180)
                // Show full content on the lock screen for announcements.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                mgr.createNotificationChannel(this)
            }
            // Best-effort teardown of the deprecated v1 channels.
            v1ChannelIds.forEach { id -> runCatching { mgr.deleteNotificationChannel(id) } }
        }
        // The flag is also set below Android O, where no channels exist, so later calls skip the
        // version check.
        channelsReady = true
    }

    /** Can we currently show any notification? */
    fun canNotify(ctx: Context): Boolean = try {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, and earlier versions count
        // it as granted. Any exception in this check makes canNotify return true.
        val grantedRuntime = if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(
                ctx, android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else true
        // Both must hold, because the user can switch notifications off in settings even while the
        // permission is granted.
        grantedRuntime && NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    } catch (_: Exception) { true }

    fun notify(
        ctx: Context,
        channel: String,
        tag: String,
        text: String,
        title: String,
        bigPicture: Bitmap? = null,
        /** Announcements dismiss the previously shown announcement. */
        announcement: Boolean = false
    ) {
        try {
            if (!canNotify(ctx)) return
            ensureChannels(ctx)
            // The activity class is looked up by name at runtime. If the lookup throws, the outer
            // catch drops the whole notification.
            val launch = Intent(ctx, Class.forName("ir.ixleza.merchant.MainActivity")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Using tag.hashCode() as the request code gives each tag its own PendingIntent.
            // Posting the same tag again updates it through FLAG_UPDATE_CURRENT.
            val pi = PendingIntent.getActivity(
                ctx, tag.hashCode(), launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder = NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_ixleza)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                // Group every alert under one summary.
                .setOnlyAlertOnce(true)
                .setGroup(GROUP_ALERTS)
            // With a bitmap, the expanded view shows the picture and uses text as its summary
            // line. Otherwise the long text expands in full.
            if (bigPicture != null) {
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setBigContentTitle(title).setSummaryText(text))
            } else {
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
            }
            if (announcement) {
                // Dismiss the previous announcement.
                val last = Prefs.lastAnnounceTag
                if (last != null && last != tag) {
                    runCatching {
                        // The id is computed exactly as for the post below, so the same entry is
                        // matched. For example, a hash of -5 masked with 0x7FFFFFFF gives
                        // 2147483643.
                        NotificationManagerCompat.from(ctx).cancel(last, last.hashCode() and 0x7FFFFFFF)
                    }
                }
                // The tag is stored before posting, so it is recorded even if the notify call that
                // follows throws.
                Prefs.lastAnnounceTag = tag
            }
            NotificationManagerCompat.from(ctx).notify(tag, tag.hashCode() and 0x7FFFFFFF, builder.build())
            // The summary is wrapped separately, so a failing summary cannot block the alert
            // already posted.
            runCatching {
                // The summary copies the latest title, text and intent but is silent, so only the
                // child alert makes sound or vibration.
                val summary = NotificationCompat.Builder(ctx, channel)
                    .setSmallIcon(R.drawable.ic_stat_ixleza)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setSilent(true)
                    .setOnlyAlertOnce(true)
                    .setGroup(GROUP_ALERTS)
                    .setGroupSummary(true)
                    .build()
                NotificationManagerCompat.from(ctx).notify(SUMMARY_TAG, SUMMARY_ID, summary)
            }
        } catch (_: Exception) {
        }
    }
}
