/*
 * Robolectric tests with native graphics, so bitmaps hold real pixels. The first renders a QR with
 * Qr.generate and decodes it back with ZXing. The second writes poster exports: it checks the
 * PNG's size against PosterRenderer.posterPixelDims and looks for the store name and grouped code
 * in the SVG. The third checks how QrPayload.route sorts scanned strings.
 */
package ir.ixleza.merchant.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComponentsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun qrBitmapDecodesBackToPayload() {
        val payload = payloadFor("KRNLMOYAKZ766")
        val bmp = Qr.generate(payload, 400)!!
        // getPixels fills one ARGB int per pixel, row by row, which RGBLuminanceSource turns into
        // luminance for the binarizer.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val source = RGBLuminanceSource(bmp.width, bmp.height, px)
        assertEquals(payload, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test fun posterExportsWritePngAtPixelDimsAndSvgWithNameAndCode() {
        val input = PosterInput("کافه آرام", "KRNLMOYAKZ766", payloadFor("KRNLMOYAKZ766"))
        val png = PosterExports.pngFile(ctx, input)!!
        // inJustDecodeBounds reads only the header, so outWidth and outHeight are set without
        // decoding the image.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        png.inputStream().use { BitmapFactory.decodeStream(it, null, opts) }
        assertEquals(PosterRenderer.posterPixelDims(), opts.outWidth to opts.outHeight)
        val svg = PosterExports.svgFile(ctx, input)!!.readText()
        // The code appears grouped in fours with hyphens, so "KRNLMOYAKZ766" becomes
        // "KRNL-MOYA-KZ76-6".
        assertTrue(svg.contains(">کافه آرام</text>") && svg.contains(">KRNL-MOYA-KZ76-6</text>"))
    }

    @Test fun routeTakesRefLinkAndKrnlCodeAndRejectsPhone() {
        assertEquals(QrRoute.Code("KRNLMOYAKZ766"), QrPayload.route("https://pay.example/?ref=KRNLMOYAKZ766"))
        assertEquals(QrRoute.Code("KRNLMOYAKZ766"), QrPayload.route("KRNL-MOYA-KZ76-6"))
        assertTrue(QrPayload.route("09121234567") is QrRoute.Rejected)
    }
}
