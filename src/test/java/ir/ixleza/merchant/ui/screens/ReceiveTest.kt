/*
 * Checks the receive screen end to end. It logs in against a fresh StubServer with the process
 * lifecycle started, then opens the screen from the home's QR button. It draws the whole window
 * into a bitmap and decodes the QR on it with ZXing. It then waits for Realtime to connect, makes
 * a deposit on the server and expects the new-payment notice. It closes that notice, scrolls the
 * feed to the deposit's reference and opens its receipt. Server and lifecycle are set up inside
 * the test rather than in setUp.
 */
package ir.ixleza.merchant.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.MainActivity
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.Realtime
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.payloadFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Receive (job 7) through MainActivity against the server stand-in. Alone in its class, as the
 * process lifecycle the live channel follows is process-wide.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReceiveTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matches part of a node's text, in the unmerged tree, so texts inside merged nodes such as
     * buttons also count.
     */
    private fun waitText(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun receiveShowsTheMerchantsQrAndNewDepositsInItsFeed() {
        val server = AppHarness.startServer()
        val code = server.seed.merchantCode
        Prefs.corePermsAsked = true
        AppHarness.startProcessLifecycle()
        AppHarness.login()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitText("مشاهدهٔ همه")
            compose.onNodeWithContentDescription("بارکد پرداخت فروشگاه").performClick()
            waitText("کد پرداخت: ${Fmt.compactCode(code)}")
            compose.waitForIdle()
            // The QR drawn on the screen decodes to the merchant's payload.
            var decoded: String? = null
            // onActivity runs on the main thread. The decor view is drawn into an ARGB_8888
            // bitmap, which holds real pixels because of NATIVE graphics mode.
            scenario.onActivity { a ->
                val root = a.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
                val bin = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
                // TRY_HARDER asks ZXing to search more thoroughly, as the QR is only part of the
                // full-window image.
                decoded = QRCodeReader().decode(bin, mapOf(DecodeHintType.TRY_HARDER to true)).text
            }
            assertEquals(payloadFor(code), decoded)
            // A deposit made now reaches the open feed through the live channel.
            compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); Realtime.connected }
            val ref = server.customerPays(code, 777_770)
            waitText("پرداخت جدید دریافت شد")
            compose.onNodeWithText("بستن").performClick()
            val list = compose.onAllNodes(hasScrollAction()).onFirst()
            // performScrollToNode throws while no matching row exists, so runCatching turns each
            // attempt into a retry until the deposit arrives in the feed.
            compose.waitUntil(15_000) {
                runCatching { list.performScrollToNode(hasText(Fmt.en(ref), substring = true)) }.isSuccess
            }
            // Its row opens the receipt of that reference.
            compose.onAllNodesWithText("+${Fmt.tomanOf(777_770)}")[0].performClick()
            waitText("رسید رسمی تراکنش")
            waitText(ref)
        }
        server.shutdown()
    }
}
