package ir.ixleza.merchant.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.Request

/** Pictures written into a notification's text, as `![alt](url)` or a bare image address. */
object NotifArt {
    data class Parsed(val cleanText: String, val images: List<String>)

    private val markdown = Regex("""!\[[^\]]*]\((https?://[^)\s]+)\)""")
    private val bare = Regex("""https?://\S+\.(?:png|jpe?g|gif|webp)(?:\?\S*)?""", RegexOption.IGNORE_CASE)

    fun parse(text: String): Parsed {
        val images = markdown.findAll(text).map { it.groupValues[1] }.toMutableList()
        var clean = markdown.replace(text, "")
        bare.findAll(clean).forEach { images += it.value }
        clean = bare.replace(clean, "")
        return Parsed(clean.replace(Regex("[ \t]+"), " ").replace(Regex("\n{3,}"), "\n\n").trim(), images)
    }

    /** Blocking: call off the main thread. Null when the address gives no picture. */
    fun loadBitmap(ctx: Context, url: String): Bitmap? {
        val req = Request.Builder().url(url).build()
        return ServiceLocator.plainHttp.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) null else resp.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
        }
    }
}
