package ir.ixleza.merchant.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** Announcements received by push, kept in SharedPreferences; one entry per tag, newest first. */
object AnnouncementStore {
    @Serializable
    data class Entry(
        val tag: String,
        val title: String,
        val body: String,
        val imageUrl: String? = null,
        val at: Long,
        val uuid: String? = null,
    )

    private const val KEY = "entries"
    private const val MAX = 50
    private var prefs: SharedPreferences? = null
    private val serializer = ListSerializer(Entry.serializer())

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("ixleza_announcements", Context.MODE_PRIVATE)
    }

    private fun all(): List<Entry> =
        prefs?.getString(KEY, null)?.let { runCatching { ServiceLocator.json.decodeFromString(serializer, it) }.getOrNull() }
            .orEmpty()

    /** A second entry with the same tag replaces the first. */
    @Synchronized
    fun add(e: Entry) {
        val list = (listOf(e) + all().filter { it.tag != e.tag }).take(MAX)
        prefs?.edit()?.putString(KEY, ServiceLocator.json.encodeToString(serializer, list))?.apply()
    }

    /** True when an announcement with this server id (the uuid of its tag) was received. */
    fun hasServerId(id: String): Boolean = all().any { it.uuid == id }
}
