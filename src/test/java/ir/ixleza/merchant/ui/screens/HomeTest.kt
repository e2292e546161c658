package ir.ixleza.merchant.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.MainActivity
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.MerchantApi
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Home and rewards (jobs 6, 18) through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    // The app's coroutines resume on the main thread, as on a device (the rule's default dispatcher
    // resumes them on OkHttp's threads, where the claim and redeem toasts fail).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    private lateinit var server: StubServer
    private val code get() = server.seed.merchantCode

    @Before fun setUp() {
        server = AppHarness.startServer()
        Prefs.corePermsAsked = true
        AppHarness.login()
    }

    @After fun tearDown() = server.shutdown()

    private fun <T> api(call: suspend MerchantApi.() -> ir.ixleza.merchant.data.ApiResponse<T>): T =
        runBlocking { (callApi { ServiceLocator.api.call() } as ApiOutcome.Ok).data }

    /** Waits until [text] (a part of a node's text) is on screen. */
    private fun waitText(text: String, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun node(text: String): SemanticsNodeInteraction = compose.onAllNodesWithText(text, substring = true)[0]

    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    @Test fun homeShowsBalanceTodaysSalesAndRecentDeposits() {
        val ref = server.customerPays(code, 1_234_560)
        val dash = api { dashboard() }
        val wallet = api { wallet() }
        launch {
            waitText(ref)
            // Balance on the summary card, today's sales, and the deposit rows the server holds.
            node(Fmt.toman(wallet.balance)).assertExists()
            node(Fmt.toman(dash.todayIncome)).assertExists()
            compose.onNodeWithText("+${Fmt.tomanOf(1_234_560)}").assertExists()
            for (t in dash.recentTransactions.take(8)) node(Fmt.en(t.reference)).assertExists()
            // The coupons the server holds for this merchant.
            for (v in api { vouchers() }.vouchers) node(v.code).performScrollTo()
            // The payer card of a deposit comes from its transaction detail.
            waitText(Fmt.panGrouped(api { transaction(ref) }.transaction!!.payerCodeSnapshot))
        }
    }

    @Test fun claimingACompletedRewardGivesACouponThatRedeemsAtAMerchant() {
        val reward = api { merchantAchievements() }.achievements.first { it.status == "COMPLETED" && it.rewardKind == "COUPON" }
        launch {
            waitText(reward.title)
            node("دریافت کوپن جایزه").performScrollTo().performClick()
            waitText("کوپن صادر شد")
            val coupon = api { merchantAchievements() }.achievements.first { it.id == reward.id }
            assertEquals("CLAIMED", coupon.status)
            node(coupon.couponCode).assertExists()

            node("استفاده از کوپن").performScrollTo().performClick()
            compose.waitForIdle()
            // An empty merchant code is refused before any request; the coupon stays active.
            compose.onNodeWithText("ثبت").performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals("کد پذیرنده محل استفاده را وارد کنید", ShadowToast.getTextOfLatestToast())
            assertEquals("ACTIVE", api { vouchers() }.vouchers.first { it.code == coupon.couponCode }.status)

            // Redeemed at a café (the reward's category): the voucher is used and the panel goes.
            compose.onNode(hasSetTextAction()).performTextInput(server.seed.otherMerchantCode)
            compose.onNodeWithText("ثبت").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("کوپن صادر شد").fetchSemanticsNodes().isEmpty() }
            assertEquals("USED", api { vouchers() }.vouchers.first { it.code == coupon.couponCode }.status)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("کوپن با موفقیت استفاده شد"))
        }
    }
}
