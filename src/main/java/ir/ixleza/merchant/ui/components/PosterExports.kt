package ir.ixleza.merchant.ui.components

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * فایل‌های خروجی پوستر در پوشهٔ cache (همان مسیری که FileProvider به اشتراک می‌گذارد).
 * هر خطا null برمی‌گرداند.
 */
object PosterExports {

    /** SVG وکتور پوستر. */
    fun svgFile(ctx: Context, input: PosterInput): File? = try {
        File(ctx.cacheDir, PosterRenderer.posterFileName(input.storeName, "svg"))
            .apply { writeText(PosterRenderer.posterToSvgString(input, ctx)) }
    } catch (e: Exception) { null }

    /** PNG شفاف پوستر در 300 DPI. */
    fun pngFile(ctx: Context, input: PosterInput): File? = try {
        val bmp = PosterRenderer.posterToPngBitmap(input, ctx)
        val file = File(ctx.cacheDir, PosterRenderer.posterFileName(input.storeName, "png"))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
        file
    } catch (e: Exception) { null }

    /**
     * کپی PNG در گالری، پوشهٔ Pictures/IxlezaPoster. پیش از اندروید ۱۰ این کار مجوز حافظه می‌خواهد که
     * برنامه ندارد، پس null برمی‌گردد و فراخوان فایل را از صفحهٔ اشتراک می‌دهد.
     */
    fun savePngToGallery(ctx: Context, file: File): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/IxlezaPoster")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            uri
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            null
        }
    }
}
