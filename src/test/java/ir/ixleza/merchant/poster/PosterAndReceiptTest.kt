/*
 * Checks the poster studio and the receipt check reached from the receive screen, plus two
 * functions called directly: the SVG path parser and verifyReceiptPayload. The poster test reads
 * the PNG and SVG files written to the cache folder and inspects real pixels, which needs native
 * graphics mode; the receipt tests create payments on the StubServer and type or pass their
 * references. Here the compose rule keeps its default effect context, and waitText and waitToast
 * drain the main looper on every poll so queued work and toasts get through.
 */
package ir.ixleza.merchant.poster

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.MainActivity
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.ServerConfig
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.VerifyReceiptData
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.PosterRenderer
import ir.ixleza.merchant.ui.components.SvgPath
import ir.ixleza.merchant.ui.components.payloadFor
import ir.ixleza.merchant.ui.screens.verifyReceiptPayload
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Poster studio and receipt verification (jobs 14, 15), opened from the receive screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PosterAndReceiptTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer
    /**
     * Read anew on each use, since server is assigned only in setUp.
     */
    private val code get() = server.seed.merchantCode
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        server = AppHarness.startServer()
        AppHarness.login(server.seed.merchantPhone, server.seed.merchantPin)
        Prefs.corePermsAsked = true
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Runs one API call in blocking form and returns its data; the cast fails the test on any
     * outcome other than Ok.
     */
    private fun <T> api(call: suspend () -> ApiResponse<T>): T = runBlocking { (callApi { call() } as ApiOutcome.Ok).data }

    private fun waitText(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits up to 90 seconds for the latest toast to contain part; no toast yet counts as not
     * matching.
     */
    private fun waitToast(part: String) = compose.waitUntil(90_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast()?.contains(part) == true
    }

    private fun click(text: String) {
        waitText(text)
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Home → receive → one of its entries (the poster or the receipt scanner). */
    private fun openFromReceive(entry: String, block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        waitText("مشاهدهٔ همه")
        compose.onNodeWithContentDescription("بارکد پرداخت فروشگاه").performClick()
        click(entry)
        block()
    }

    private fun typeReceiptCode(text: String) {
        click("ورود دستی کد رسید")
        waitText("کد رسید را از روی کاغذ")
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    @Test fun posterPreviewRendersAndItsPngAndSvgCarryTheMerchant() {
        val store = api { ServiceLocator.api.dashboard() }.merchant!!.storeName
        openFromReceive("پوستر چاپی پیشخوان") {
            // The preview is given up to 60 seconds to appear.
            waitText("فایل دانلودی پس‌زمینه ندارد", 60_000)
            compose.onNodeWithContentDescription("پیش‌نمایش پوستر $store").assertExists()

            // PNG: 300 DPI A4, transparent; its QR (laid on white) decodes to the merchant's payload.
            click("PNG شفاف — ۳۰۰ DPI")
            waitToast("شفاف")
            val png = File(ctx.cacheDir, PosterRenderer.posterFileName(store, "png")).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // 2480 × 3508 pixels is A4 at 300 DPI.
            assertEquals(2480, png.width)
            assertEquals(3508, png.height)
            // Alpha is the top byte; zero at a corner pixel shows the background is transparent.
            assertEquals(0, png.getPixel(5, 5) ushr 24)
            // Pixels per millimetre at 300 DPI: 300 / 25.4.
            val mm = 11.811024f
            // A 132 mm square, 1559 pixels wide; drawing the poster shifted by −39 mm and −118 mm
            // puts the poster's point 39 mm from the left and 118 mm from the top at the square's
            // corner, copying that region onto white.
            val qr = Bitmap.createBitmap((132 * mm).toInt(), (132 * mm).toInt(), Bitmap.Config.ARGB_8888)
            Canvas(qr).apply { drawColor(android.graphics.Color.WHITE); drawBitmap(png, -39 * mm, -118 * mm, null) }
            val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
            // TRY_HARDER makes the reader search the image more thoroughly for the code.
            val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px))),
                mapOf(DecodeHintType.TRY_HARDER to true)).text
            assertEquals(payloadFor(code), decoded)
            // The store name and the code line lie whole on the sheet, centred (margins equal within 3 mm).
            for ((top, bottom) in listOf(80f to 112f, 255f to 270f)) {
                // Each band is converted from millimetres to rows: the name band 80–112 mm starts
                // at row 944 and is 377 rows tall.
                val y0 = (top * mm).toInt(); val h = ((bottom - top) * mm).toInt()
                val band = IntArray(png.width * h).also { png.getPixels(it, 0, png.width, 0, y0, png.width, h) }
                // Columns of every pixel with nonzero alpha; the margins run from the first inked
                // column to the left edge and from the last to the right edge.
                val ink = band.indices.filter { band[it] ushr 24 != 0 }.map { it % png.width }
                val left = ink.min(); val right = png.width - 1 - ink.max()
                // Both margins must be positive, so nothing is cut at an edge, and differ by under
                // 3 mm, about 35 pixels.
                assertTrue("ink ${ink.min()}..${ink.max()}", left > 0 && right > 0 && abs(left - right) < 3 * mm)
            }

            // SVG: the vector poster names the store and draws the QR as a path.
            click("دانلود وکتور (SVG)")
            waitToast("پوستر وکتور (SVG) ساخته شد")
            val svg = File(ctx.cacheDir, PosterRenderer.posterFileName(store, "svg")).readText()
            // The store name must be the whole content of a text element.
            assertTrue(svg.contains(">$store</text>"))
            assertTrue(svg.contains(PosterRenderer.codeLine(code)))
        }
    }

    /** The poster's path parser reads the compact forms of path data, and stops at a command it lacks. */
    @Test fun svgPathParsesExponentsAndJoinedArcFlags() {
        // Parsing runs on another thread with a five-second limit, so a parser that never returns
        // fails the test instead of hanging it.
        fun bounds(d: String) = CompletableFuture.supplyAsync { RectF().also { SvgPath.parse(d).computeBounds(it, true) } }.get(5, TimeUnit.SECONDS)
        // 1e1 is 10 and .5E1 and 5e0 are both 5, giving bounds from 0,0 to 10,5.
        assertEquals(RectF(0f, 0f, 10f, 5f), bounds("M0 0L1e1 0L.5E1 5e0"))
        // Flags written together: 0110 0 reads as large-arc 0, sweep 1, then the end point 10 0,
        // the same as the spaced form.
        assertEquals(bounds("M0 0A5 5 0 0 1 10 0"), bounds("M0 0A5 5 0 0110 0"))
        // R is not a path command, so the L20 20 after it is never drawn and the bounds end at
        // 4,0.
        assertEquals(RectF(0f, 0f, 4f, 0f), bounds("M0 0L4 0R9 9L20 20"))
    }

    @Test fun typedCodeOfARealPaymentVerifiesWithItsAmountAndStore() {
        // 1,234,560 rial is shown as the toman figure checked below.
        val ref = server.customerPays(code, 1_234_560)
        val store = api { ServiceLocator.api.dashboard() }.merchant!!.storeName
        openFromReceive("اسکن رسید مشتری") {
            // Typed in Persian digits and lower case: the field normalises it to the reference.
            typeReceiptCode(Fmt.fa(ref.lowercase()))
            click("استعلام رسید")
            waitText("رسید اصل است")
            compose.onNodeWithText(Fmt.toman("1234560") + " تومان").assertExists()
            compose.onNodeWithText(store).assertExists()
            compose.onNodeWithText(ref).assertExists()

            // Another receipt: an unknown reference is reported as not genuine.
            click("بررسی رسید دیگر")
            // The field is cleared first so the new reference does not join the old one.
            compose.onNode(hasSetTextAction()).apply { performTextClearance() }.performTextInput("TRN-000101-000001")
            click("استعلام رسید")
            waitText("رسید اصل نیست")
            compose.onNodeWithText("رسیدی با این شماره یافت نشد").assertExists()
        }
    }

    @Test fun emptyOrNonReceiptCodeIsRefusedWithoutAVerdict() {
        openFromReceive("اسکن رسید مشتری") {
            typeReceiptCode("   ")
            // A code of only spaces leaves the lookup button disabled.
            compose.onNodeWithText("استعلام رسید").assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextInput("KRNL12345678")
            click("استعلام رسید")
            waitText("این کد، کد رسید کارنیلا نیست")
            assertTrue(compose.onAllNodesWithText("رسید اصل").fetchSemanticsNodes().isEmpty())
        }
    }

    /** The scanned form (the receipt's verify link with its signature): a changed signature is forged. */
    @Test fun scannedLinkWithItsSignatureVerifiesAndATamperedOneIsForged() {
        val ref = server.customerPays(code, 500_000)
        val sig = api { ServiceLocator.api.transaction(ref) }.receiptSig!!
        // A haptic handler that does nothing, so verifyReceiptPayload can be called outside any
        // composition.
        val haptic = object : HapticFeedback { override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {} }
        fun scan(s: String): VerifyReceiptData? {
            val status = mutableStateOf("")
            val result = mutableStateOf<VerifyReceiptData?>(null)
            // The payload is the same verify link a receipt shows; the call runs in the
            // runBlocking scope and fills status and result.
            runBlocking { verifyReceiptPayload(haptic, status, this, mutableStateOf(false), result, ctx, "${ServerConfig.baseUrl()}/?verify=$ref&sig=$s") }
            // An empty status means no error was reported for the payload.
            assertEquals("", status.value)
            return result.value
        }
        val genuine = scan(sig)!!
        assertTrue(genuine.valid)
        assertEquals(true, genuine.signed)
        assertEquals("500000", genuine.amount)
        // The last character of the signature becomes '1' when it is '0' and '0' otherwise, so the
        // signature always differs in exactly one place.
        val forged = scan(sig.dropLast(1) + (if (sig.last() == '0') '1' else '0'))!!
        assertFalse(forged.valid)
        assertEquals("امضای رسید معتبر نیست — رسید جعلی است", forged.message)
        // A forged receipt carries no store name.
        assertNull(forged.store)
    }
}
