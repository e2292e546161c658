package ir.ixleza.merchant.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Notification poller that works without the realtime connection.
 *
 * A WorkManager periodic job (15-minute cadence) that fetches the
 * notification list and, while realtime is not connected, posts a system
 * notification for every unread row newer than the last one seen.
 *
 * A persisted "last notification createdAt seen" cursor keeps rows from
 * being notified twice.
 */
class NotifPollWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Update check, kept apart from the notification poll below: a
        // failing update check must never abort or skip it.
        try {
            AppUpdate.notifyIfOutdated(applicationContext)
        } catch (_: Exception) {
            // ignored — advisory check, not core function
        }

        if (!Session.hasSession())
            // No session means nothing to poll. Success, unlike retry, starts no backoff, and the
            // next period runs as usual.
            return Result.success()

        val res = try { callApi { ServiceLocator.api.notifications() } }
        catch (_: Exception) { return Result.retry() }

        // Any non-Ok outcome is retried with WorkManager backoff, and the cursor stays untouched.
        if (res !is ApiOutcome.Ok) return Result.retry()

        try {
            val ctx = applicationContext
            val wsLive = Realtime.connected
            // A stored cursor that fails to parse counts as no cursor, so every unread row with a
            // valid createdAt is fresh.
            val seenInstant = lastSeenIso?.let {
                runCatching { Instant.parse(it) }.getOrNull()
            }
            // Oldest-first so notification order + system banner order read
            // chronologically.
            val fresh = res.data.notifications
                .filter { !it.isRead }   // unread rows only
                .mapNotNull { n ->
                    val born = n.createdAt
                        ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                        ?: return@mapNotNull null
                    // Rows with a missing or unparseable createdAt are dropped here, so they are
                    // never notified and never move the cursor.
                    n to born
                }
                .filter { (_, born) -> seenInstant == null || born.isAfter(seenInstant) }   // strictly newer than cursor
                .sortedBy { it.second }

            // The cursor advances row by row in ascending time. If an exception stops the loop,
            // the retry resumes after the last row handled instead of repeating it.
            for ((n, born) in fresh) {
                val isAdmin = n.type == "ADMIN_BROADCAST"
                if (!wsLive) {
                    // Realtime is not connected, so the system notification
                    // is posted from here.
                    if (isAdmin) {
                        // Skip announcements already known by their server id.
                        if (!AnnouncementStore.hasServerId(n.id)) {
                            // The first image in the body becomes the
                            // notification picture; the rest is the text.
                            val art = NotifArt.parse(n.body ?: "")
                            val imageUrl = art.images.firstOrNull()
                            val bmp = imageUrl?.let { url ->
                                runCatching { NotifArt.loadBitmap(ctx, url) }.getOrNull()
                            }
                            SystemNotif.notify(
                                ctx, SystemNotif.CH_ANNOUNCE,
                                "n-${n.id.takeLast(8)}",
                                art.cleanText.ifBlank { n.title }, n.title, bmp, true,
                            )
                        }
                    } else if (!Prefs.hasFcmTag(rowFcmTag(n))) {
                        // Skip rows whose tag was already shown via FCM.
                        SystemNotif.notify(
                            ctx, SystemNotif.CH_EVENTS,
                            "n-${n.id.takeLast(8)}", n.body ?: n.title, n.title,
                        )
                    }
                }
                // Advance the cursor even when realtime is connected.
                lastSeenIso = n.createdAt ?: born.toString()
            }

            // When nothing new was found, or no cursor exists yet, move the
            // cursor to the first row of the list.
            if (res.data.notifications.firstOrNull()?.createdAt != null &&
                (fresh.isEmpty() || lastSeenIso == null)) {
                // This only runs when fresh is empty, because any fresh row already set the cursor
                // in the loop.
                lastSeenIso = res.data.notifications.firstOrNull()?.createdAt
            }
            return Result.success()
        } catch (_: Exception) {
            // Rows handled before the failure keep their advanced cursor.
            return Result.retry()
        }
    }

    /** Tag in the form [type]-[reference], with `reference` read from the
     *  row's structured `data`; falls back to the row id. */
    private fun rowFcmTag(n: NotificationItem): String {
        val ref = try {
            n.data?.let { JSONObject(it).optString("reference").takeIf { s -> s.isNotBlank() } }
        } catch (_: Exception) { null }
        // For example, type "ORDER_PAID" with data {"reference":"R1"} gives "ORDER_PAID-R1".
        // Missing data, bad JSON or a blank reference gives "ORDER_PAID-" plus the row id.
        return "${n.type}-${ref ?: n.id}"
    }

    companion object {
        private const val WORK_NAME = "ixleza_merchant_notif_poll"

        /**
         * Kept in Prefs, so the cursor survives process death between runs.
         */
        var lastSeenIso: String?
            get() = Prefs.lastNotifSeen
            set(v) { Prefs.lastNotifSeen = v }

        /** Idempotent — KEEP leaves an already queued job in place. */
        fun schedule(ctx: Context) {
            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(NotifPollWorker::class.java, 15, TimeUnit.MINUTES).build(),
            )
        }
    }
}
