/*
 * Pays the seed's second merchant from the first through MainActivity and compares both wallets on
 * the StubServer before and after. setUp logs in as the second merchant only to keep its access
 * token, then logs in as the first, leaving the app's session on the paying merchant; otherBalance
 * reads the second wallet with its own bearer token over plain HTTP, so the app's session is never
 * touched. Screen amounts are in toman and wallet balances in rial, so 5,000 typed moves 50,000.
 * The waiting helpers advance the main looper while polling, because the app's coroutines resume
 * there.
 */
package ir.ixleza.merchant.pay

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.MainActivity
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.ServerConfig
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.screens.confirmPayRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Duration
import java.util.UUID
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/** Paying the seed's second merchant from the first, through MainActivity and the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PayTest {
    // The app's coroutines resume on the main thread, as on a device (the rule's default dispatcher
    // resumes them on OkHttp's threads).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    private lateinit var server: StubServer
    private var otherAccess = ""

    @Before fun setUp() {
        server = AppHarness.startServer()
        // The second login must come after this one so the app's session belongs to the first
        // merchant.
        otherAccess = AppHarness.login(server.seed.otherMerchantPhone, server.seed.otherMerchantPin).accessToken
        AppHarness.login()
        Prefs.corePermsAsked = true
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Reads the paying merchant's balance through the app's own session; the cast fails the test
     * on any outcome other than Ok.
     */
    private fun myBalance(): Long = runBlocking { (callApi { ServiceLocator.api.wallet() } as ApiOutcome.Ok).data.balance.toLong() }

    private fun otherBalance(): Long {
        val req = Request.Builder().url("${ServerConfig.baseUrl()}/api/v1/wallet").header("Authorization", "Bearer $otherAccess").build()
        // use closes the response; the balance string is dug out of data.balance by hand and
        // parsed as rial.
        return ServiceLocator.plainHttp.newCall(req).execute().use {
            ServiceLocator.json.parseToJsonElement(it.body!!.string()).jsonObject["data"]!!.jsonObject["balance"]!!.jsonPrimitive.content.toLong()
        }
    }

    private fun waitText(text: String) = compose.waitUntil(15_000) {
        // Advancing the main looper on each poll lets the app's main-thread coroutines and delayed
        // work run while the test waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // Clicks the first match; the scroll is tried and its failure ignored when the node has no
        // scrollable parent.
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Text fields are picked by position among editable nodes: on the pay screen 0 is the merchant
     * code and 1 the amount.
     */
    private fun type(field: Int, text: String) = compose.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    /** Home → pay; the code typed into the pay screen itself unless [viaManual]; the amount; the PIN gate. */
    private fun openGate(amountToman: Long, viaManual: Boolean = false) {
        click("پرداخت")
        if (viaManual) {
            compose.onNodeWithContentDescription("اسکن QR").performClick()
            click("ورود دستی کد پذیرنده")
            // Here field 0 is the manual-entry field of the scan screen; the merchant's store name
            // must appear before continuing.
            type(0, server.seed.otherMerchantCode)
            waitText("کافه نارنج")
            click("ادامه")
            waitText("پرداخت به پذیرنده")
        } else {
            type(0, server.seed.otherMerchantCode)
        }
        type(1, amountToman.toString())
        click("ادامه")
        waitText("پرداخت به کافه نارنج")
    }

    /**
     * Each PIN digit is pressed on the keypad by its Persian-digit label.
     */
    private fun enterPin(pin: String) = pin.forEach { click(Fmt.fa(it.digitToInt())) }

    /**
     * The newest transaction is taken to be the payment just made; its reference must appear on
     * the receipt.
     */
    private fun lastDebitRef(): String = runBlocking {
        (callApi { ServiceLocator.api.transactions() } as ApiOutcome.Ok).data.transactions.first().reference!!
    }

    @Test fun typedCodeAmountAndPinPayTheSecondMerchant() {
        val mine = myBalance(); val theirs = otherBalance()
        ActivityScenario.launch(MainActivity::class.java).use {
            openGate(5_000, viaManual = true)
            enterPin(server.seed.merchantPin)
            click("تأیید و پرداخت")
            waitText("رسید رسمی تراکنش")
            waitText(lastDebitRef())
        }
        // 5,000 toman leave as 50,000 rial and arrive in full at the other wallet.
        assertEquals(mine - 50_000, myBalance())
        assertEquals(theirs + 50_000, otherBalance())
    }

    @Test fun wrongPinIsRefusedAndNothingMoves() {
        val mine = myBalance(); val theirs = otherBalance()
        ActivityScenario.launch(MainActivity::class.java).use {
            openGate(5_000)
            // The second merchant's PIN serves as a wrong PIN for the first.
            enterPin(server.seed.otherMerchantPin)
            click("تأیید و پرداخت")
            waitText("رمز نادرست است")
        }
        assertEquals(mine, myBalance())
        assertEquals(theirs, otherBalance())
    }

    @Test fun fingerprintConfirmationSendsNoPinAndPays() {
        val mine = myBalance(); val theirs = otherBalance()
        // After the fingerprint the pay screen confirms with a blank PIN, which goes out as none.
        val out = runBlocking { callApi { confirmPayRequest(UUID.randomUUID().toString(), server.seed.otherMerchantCode, 5_000, "", null, mutableStateOf("")) } }
        assertTrue(out.toString(), out is ApiOutcome.Ok)
        assertEquals(mine - 50_000, myBalance())
        assertEquals(theirs + 50_000, otherBalance())
    }

    @Test fun amountAboveTheBalanceIsRefused() {
        val mine = myBalance(); val theirs = otherBalance()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("پرداخت")
            click("پرداخت")
            // Waiting for the wallet balance in toman makes sure the screen has loaded it before
            // typing.
            waitText(Fmt.tomanOf(mine))
            type(0, server.seed.otherMerchantCode)
            // Asks for 1,000 toman more than the balance: a balance of 1,000,000 rial becomes a
            // request for 101,000 toman.
            type(1, (mine / 10 + 1_000).toString())
            click("ادامه")
            waitText("موجودی کیف پول کافی نیست")
            // The refusal comes before the PIN gate, whose confirm button never appears.
            compose.onAllNodesWithText("تأیید و پرداخت").fetchSemanticsNodes().let { assertEquals(0, it.size) }
        }
        assertEquals(mine, myBalance())
        assertEquals(theirs, otherBalance())
    }

    @Test fun phoneNumberTypedAsCodeIsRejected() {
        ActivityScenario.launch(MainActivity::class.java).use {
            click("پرداخت")
            compose.onNodeWithContentDescription("اسکن QR").performClick()
            click("ورود دستی کد پذیرنده")
            type(0, server.seed.customerPhone)
            click("ادامه")
            waitText("این QR شماره یک کاربر است — دریافت وجه فقط برای پذیرندگان فعال است")
        }
    }

    @Test fun confirmRetriedAfterALostAnswerPaysOnce() {
        val mine = myBalance(); val theirs = otherBalance()
        ActivityScenario.launch(MainActivity::class.java).use {
            openGate(5_000)
            // Armed before the PIN is entered, so it applies to the first confirm.
            server.loseNextAnswer("merchant/pay")
            enterPin(server.seed.merchantPin)
            click("تأیید و پرداخت")
            waitText("پاسخ سرور نرسید")
            // The PIN is entered again and the same gate is confirmed a second time.
            enterPin(server.seed.merchantPin)
            click("تأیید و پرداخت")
            waitText("رسید رسمی تراکنش")
            waitText(lastDebitRef())
        }
        // Two confirms move the money only once.
        assertEquals(mine - 50_000, myBalance())
        assertEquals(theirs + 50_000, otherBalance())
    }
}
