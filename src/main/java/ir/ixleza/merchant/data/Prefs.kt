/*
 * Keeps app settings and small flags in one private SharedPreferences file, exposed as properties
 * of a singleton that read from and write to the file on each access. Call init first: the store
 * is lateinit, so any earlier access throws. Writes go through apply, which saves them in the
 * background. One newline-joined string holds a capped list of tags, newest first.
 */
package ir.ixleza.merchant.data

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val NAME = "ixleza_merchant_prefs"
    private const val KEY_BIOMETRIC = "biometric"
    private const val KEY_SUGGESTED_BIO = "suggested_bio"
    private const val KEY_VOICE = "voice"
    private const val KEY_LAST_PHONE = "last_phone"

    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    var biometric: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC, false)
        set(v) = prefs.edit().putBoolean(KEY_BIOMETRIC, v).apply()

    var suggestedBio: String?
        get() = prefs.getString(KEY_SUGGESTED_BIO, null)
        set(v) = prefs.edit().putString(KEY_SUGGESTED_BIO, v).apply()

    /**
     * Voice defaults to true when nothing is stored, while the other flags default to false.
     */
    var voice: Boolean
        get() = prefs.getBoolean(KEY_VOICE, true)
        set(v) = prefs.edit().putBoolean(KEY_VOICE, v).apply()

    /** Voice gender selection is disabled: always reads and stores an empty value. */
    var voiceGender: String
        get() = ""
        set(v) = prefs.edit().putString("voice_gender", "").apply()

    var lastPhone: String?
        get() = prefs.getString(KEY_LAST_PHONE, null)
        set(v) = prefs.edit().putString(KEY_LAST_PHONE, v).apply()

    var lastUpdateNotifCode: Int
        get() = prefs.getInt("last_update_notif_code", 0)
        set(v) = prefs.edit().putInt("last_update_notif_code", v).apply()

    var lastNotifSeen: String?
        get() = prefs.getString("last_notif_seen", null)
        set(v) = prefs.edit().putString("last_notif_seen", v).apply()

    var notifPermAsked: Boolean
        get() = prefs.getBoolean("notif_perm_asked", false)
        set(v) = prefs.edit().putBoolean("notif_perm_asked", v).apply()

    var corePermsAsked: Boolean
        get() = prefs.getBoolean("core_perms_asked", false)
        set(v) = prefs.edit().putBoolean("core_perms_asked", v).apply()

    var lastAnnounceTag: String?
        get() = prefs.getString("last_announce_tag", null)
        set(v) = prefs.edit().putString("last_announce_tag", v).apply()

    var fcmToken: String?
        get() = prefs.getString("fcm_token", null)
        set(v) = prefs.edit().putString("fcm_token", v).apply()

    private const val KEY_FCM_TAGS = "fcm_surfaced_tags"
    private const val FCM_TAGS_MAX = 64

    /**
     * The stored string is split on newlines and checked for an exact match; with nothing stored,
     * the result is false.
     */
    fun hasFcmTag(tag: String): Boolean =
        prefs.getString(KEY_FCM_TAGS, null)?.split('\n')?.contains(tag) == true

    fun addFcmTag(tag: String) {
        // Blank pieces are dropped so that an empty stored string does not become an entry.
        val cur = prefs.getString(KEY_FCM_TAGS, null)?.split('\n')?.filter { it.isNotBlank() }.orEmpty()
        // The new tag goes first, and distinct keeps only its first copy, so a repeated tag moves
        // to the front. take caps the list at 64: with 64 stored plus one new tag, the oldest is
        // dropped.
        val next = (listOf(tag) + cur).distinct().take(FCM_TAGS_MAX)
        prefs.edit().putString(KEY_FCM_TAGS, next.joinToString("\n")).apply()
    }
}
