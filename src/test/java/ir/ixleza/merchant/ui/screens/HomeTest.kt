package ir.ixleza.merchant.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.MainActivity
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.PinVerifyBody
import ir.ixleza.merchant.data.Realtime
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.Session
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.payloadFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Home, receive and rewards (jobs 6, 7, 18) through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer
    private val code get() = server.seed.merchantCode

    @Before fun setUp() {
        server = AppHarness.startServer()
        Session.clear()
        // Logs in through the app's own API: PIN, then the new-device code the answer carries.
        runBlocking {
            val phone = server.seed.merchantPhone
            val pin = server.seed.merchantPin
            val first = (callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, pin)) } as ApiOutcome.Ok).data
            val login = if (first.accessToken.isNotBlank()) first
            else (callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, pin, deviceCode = first.devOtp)) } as ApiOutcome.Ok).data
            Session.saveTokens(login.accessToken, login.refreshToken)
        }
    }

    @After fun tearDown() = server.shutdown()

    private fun <T> api(call: suspend () -> ir.ixleza.merchant.data.ApiResponse<T>): T =
        runBlocking { (callApi { call() } as ApiOutcome.Ok).data }

    /** Waits until [text] (a part of a node's text) is on screen. */
    private fun waitText(text: String, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun node(text: String): SemanticsNodeInteraction = compose.onAllNodesWithText(text, substring = true)[0]

    private fun launch(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { block(it) }

    @Test fun homeShowsBalanceTodaysSalesAndRecentDeposits() {
        val ref = server.customerPays(code, 1_234_560)
        val dash = api { ServiceLocator.api.dashboard() }
        val wallet = api { ServiceLocator.api.wallet() }
        launch {
            waitText(ref)
            // Balance on the summary card, today's sales, and the deposit rows the server holds.
            node(Fmt.toman(wallet.balance)).assertExists()
            node(Fmt.toman(dash.todayIncome)).assertExists()
            compose.onNodeWithText("+${Fmt.tomanOf(1_234_560)}").assertExists()
            for (t in dash.recentTransactions.take(8)) node(Fmt.en(t.reference)).assertExists()
            // The coupons the server holds for this merchant.
            for (v in api { ServiceLocator.api.vouchers() }.vouchers) node(v.code).performScrollTo()
            // The payer card of a deposit comes from its transaction detail.
            waitText(Fmt.panGrouped(api { ServiceLocator.api.transaction(ref) }.transaction!!.payerCodeSnapshot))
        }
    }

    @Test fun receiveShowsQrOfTheMerchantAndNewDepositsInItsFeed() {
        launch { scenario ->
            waitText("مشاهدهٔ همه")
            compose.onNodeWithContentDescription("بارکد پرداخت فروشگاه").performClick()
            waitText("کد پرداخت: ${Fmt.compactCode(code)}")
            compose.waitForIdle()
            // The QR drawn on the screen decodes to the merchant's payload.
            var decoded: String? = null
            scenario.onActivity { a ->
                val root = a.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
                val bin = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
                decoded = QRCodeReader().decode(bin, mapOf(DecodeHintType.TRY_HARDER to true)).text
            }
            assertEquals(payloadFor(code), decoded)
            // A deposit made now reaches the open feed through the live channel.
            // The live channel is started by the root on the process's ON_START, which
            // ProcessLifecycleOwner does not reach under Robolectric.
            if (!Realtime.connected) Realtime.start()
            compose.waitUntil(5_000) { Realtime.connected }
            val ref = server.customerPays(code, 777_770)
            waitText("پرداخت جدید دریافت شد")
            compose.onNodeWithText("بستن").performClick()
            val list = compose.onAllNodes(hasScrollAction()).onFirst()
            compose.waitUntil(15_000) {
                runCatching { list.performScrollToNode(hasText(Fmt.en(ref), substring = true)) }.isSuccess
            }
            node("+${Fmt.tomanOf(777_770)}").assertExists()
        }
    }

    @Test fun claimingACompletedRewardGivesACouponThatRedeemsAtAMerchant() {
        val reward = api { ServiceLocator.api.merchantAchievements() }.achievements.first { it.status == "COMPLETED" && it.rewardKind == "COUPON" }
        launch {
            waitText(reward.title)
            node("دریافت کوپن جایزه").performScrollTo().performClick()
            waitText("کوپن صادر شد")
            val coupon = api { ServiceLocator.api.merchantAchievements() }.achievements.first { it.id == reward.id }
            assertEquals("CLAIMED", coupon.status)
            node(coupon.couponCode!!).assertExists()

            node("استفاده از کوپن").performScrollTo().performClick()
            compose.waitForIdle()
            // An empty merchant code is refused before any request; the coupon stays active.
            compose.onNodeWithText("ثبت").performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals("کد پذیرنده محل استفاده را وارد کنید", ShadowToast.getTextOfLatestToast())
            assertEquals("ACTIVE", api { ServiceLocator.api.vouchers() }.vouchers.first { it.code == coupon.couponCode }.status)

            // Redeemed at a café (the reward's category): the voucher is used and the panel goes.
            compose.onNode(hasSetTextAction()).performTextInput(server.seed.otherMerchantCode)
            compose.onNodeWithText("ثبت").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("کوپن صادر شد").fetchSemanticsNodes().isEmpty() }
            assertEquals("USED", api { ServiceLocator.api.vouchers() }.vouchers.first { it.code == coupon.couponCode }.status)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("کوپن با موفقیت استفاده شد"))
        }
    }
}
