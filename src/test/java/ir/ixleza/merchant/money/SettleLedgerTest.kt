/*
 * Drives the settle, transactions, receipt and statement screens of MainActivity against a
 * StubServer, while the test reads the same server through MerchantApi to compute expected figures
 * and to check what each action changed. setUp logs in before any launch, and each test calls
 * launch itself, so tearDown closes the scenario only when one was started. Amounts typed on
 * screen are in toman and the API works in rial, so expectations multiply or divide by ten. texts,
 * waitFor and open find nodes by their whole displayed text, polling for up to 15 seconds.
 */
package ir.ixleza.merchant.money

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.MainActivity
import ir.ixleza.merchant.data.MerchantApi
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.ServerConfig
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.SettlementRequestBody
import ir.ixleza.merchant.data.Txn
import ir.ixleza.merchant.data.VerifyReceiptBody
import ir.ixleza.merchant.ui.Fmt
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Jobs 10–13 through MainActivity and the server stand-in: settle, transactions, receipt, statement. */
@RunWith(RobolectricTestRunner::class)
class SettleLedgerTest {
    // The app's coroutines resume on the main thread, as on a device (the rule's default dispatcher
    // resumes them on OkHttp's threads, where the screens' toasts fail).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    private lateinit var server: StubServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    /** The test's own calls to the server (blocking, off the main looper). */
    private lateinit var api: MerchantApi

    @Before fun setUp() {
        server = AppHarness.startServer()
        AppHarness.login()
        Prefs.corePermsAsked = true
        api = ServiceLocator.api
    }

    @After fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
        server.shutdown()
    }

    /** The start; then the phone is kept as the login screen keeps it (after the start, which would lock otherwise). */
    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java); Prefs.lastPhone = AppHarness.PHONE }
    /**
     * Gathers every Text value from the unmerged tree; a node may hold several strings, so they
     * are flattened into one list of whole texts.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
    /**
     * Matches whole strings only, so a text that is just part of a longer label never satisfies
     * it.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { text in texts() }
    private fun open(text: String) {
        waitFor(text)
        // performScrollTo throws when the node has no scrollable parent, hence runCatching; the
        // click happens either way.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Blocking calls on the test thread; the !! makes a failed response fail the test at once.
     */
    private fun unsettled() = runBlocking { api.dashboard().data!!.unsettledAmount.toLong() }
    private fun settlements() = runBlocking { api.settlements(100).data!!.settlements }
    private fun ledger(): List<Txn> = runBlocking { api.transactions(1, 100).data!!.transactions }

    /**
     * Clearing first lets a second call replace the amount instead of appending to it.
     */
    private fun typeAmount(toman: Long) {
        val field = compose.onNode(hasSetTextAction() and hasText("مبلغ تسویه (تومان)"))
        field.performTextClearance(); field.performTextInput(toman.toString())
        compose.onNodeWithText("تسویهٔ فوری همین حالا").performScrollTo().performClick()
    }

    private fun openSettle(): Long {
        launch(); open("تسویه")
        val rial = unsettled()
        // Waiting for the unsettled balance as the screen formats it ensures the screen has loaded
        // before the instant option is opened.
        waitFor(Fmt.toman(rial.toString()))
        open("نمایش گزینهٔ تسویهٔ فوری")
        return rial
    }

    @Test fun manualSettlementWithPinLowersUnsettledAndIsInHistory() {
        val before = openSettle()
        typeAmount(20_000)
        // The typed 20,000 toman is echoed back grouped and in Persian digits.
        waitFor("مبلغ ۲۰٬۰۰۰ تومان به حساب بانکی شما واریز می‌شود")
        compose.onNode(hasSetTextAction() and hasText("رمز ورود")).performTextInput(AppHarness.PIN)
        compose.onNodeWithText("تأیید").performClick()

        // 20,000 toman is 200,000 rial, so the shown unsettled figure drops by exactly that.
        waitFor(Fmt.toman((before - 200_000).toString()))
        waitFor("تسویه موفق")
        assertEquals(before - 200_000, unsettled())
        // The newest settlement comes first in the list and carries its amount in rial.
        val s = settlements().first()
        assertEquals("200000", s.amount)
        assertTrue(s.description!!.startsWith("تسویه دستی"))
        // The success toast includes the settlement's reference id.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(s.settlementRefId!!))
    }

    @Test fun wrongPinIsRefusedInTheGateAndNothingIsSettled() {
        val before = openSettle()
        typeAmount(12_345)
        waitFor("تأیید تسویه")
        compose.onNode(hasSetTextAction() and hasText("رمز ورود")).performTextInput("9999")
        compose.onNodeWithText("تأیید").performClick()
        // The refusal stays inside the gate and reports the attempts left; the gate title is still
        // on screen and the balance is unchanged.
        waitFor("رمز نادرست است — ۴ تلاش دیگر باقی است")
        assertTrue("تأیید تسویه" in texts())
        assertEquals(before, unsettled())
    }

    @Test fun underMinimumAndAboveUnsettledAreRefusedWithoutARequest() {
        val rial = openSettle()
        val count = settlements().size
        // One toman below the minimum of 10,000 toman.
        typeAmount(9_999)
        waitFor("حداقل مبلغ تسویه ۱۰٬۰۰۰ تومان است")
        // One toman above the whole unsettled balance: with 1,000,000 rial unsettled this types
        // 100,001 toman.
        typeAmount(rial / 10 + 1)
        waitFor("مبلغ از موجودی قابل تسویه بیشتر است")
        // Both refusals happen before the confirmation gate opens, so no settlement request is
        // sent and the count and balance stay as they were.
        assertFalse("تأیید تسویه" in texts())
        assertEquals(count, settlements().size)
        assertEquals(rial, unsettled())
    }

    @Test fun serverRefusalAfterThePinShowsItsMessage() {
        val rial = openSettle()
        // Another device settles most of the balance meanwhile; the screen still shows the old figure.
        runBlocking { api.settlementRequest(SettlementRequestBody((rial - 100_000).toString())) }
        // Only 100,000 rial (10,000 toman) is now unsettled, below the 200,000 rial this asks for,
        // while the screen still offers it.
        typeAmount(20_000)
        waitFor("تأیید تسویه")
        compose.onNode(hasSetTextAction() and hasText("رمز ورود")).performTextInput(AppHarness.PIN)
        compose.onNodeWithText("تأیید").performClick()
        // This refusal comes from the server after the PIN; the gate closes and the balance stays
        // at the 100,000 rial left above.
        waitFor("مبلغ از موجودی قابل تسویه بیشتر است")
        assertFalse("تأیید تسویه" in texts())
        assertEquals(100_000L, unsettled())
    }

    @Test fun transactionsPagePast20AndIncomeFilterShowsOnlyDeposits() {
        // Each payment gets a distinct amount, 10,000 rial plus ten per index, and the settlement
        // below adds one debit, so the ledger exceeds one page of 20 rows.
        repeat(25) { server.customerPays(server.seed.merchantCode, 10_000L + 10 * it) }
        runBlocking { api.settlementRequest(SettlementRequestBody("100000")) }
        val total = ledger().size
        assertTrue(total > 20)
        launch(); open("تراکنش‌ها")
        waitFor("${Fmt.fa(total)} تراکنش")
        // The first signed amount on screen is a debit, as the settlement was made after the
        // payments.
        assertTrue(texts().first { it.startsWith("−") || it.startsWith("+") }.startsWith("−"))

        val list = compose.onNode(hasScrollToIndexAction())
        // Scrolling to row 20 reaches the end of the first page, which makes the list load the
        // next one.
        list.performScrollToIndex(20)
        compose.waitUntil(15_000) { Fmt.fa(total) in texts() }   // the «همه» chip counts the rows loaded
        list.performScrollToIndex(total)
        // Scrolling to the last index brings up the footer saying all rows are shown.
        waitFor("همه‌ی ${Fmt.fa(total)} تراکنش نمایش داده شد")

        open("واریزی")
        val deposits = ledger().count { it.entryDirection == "CREDIT" }
        // Every fourth row is brought into view and no visible text may carry the debit sign.
        for (i in 0 until deposits step 4) {
            list.performScrollToIndex(i)
            assertFalse(texts().any { it.startsWith("−") })
        }
        list.performScrollToIndex(deposits)
        waitFor("همه‌ی ${Fmt.fa(total)} تراکنش نمایش داده شد")
        // Counting credits again checks that switching the filter changed nothing on the server.
        assertEquals(deposits, ledger().count { it.entryDirection == "CREDIT" })
    }

    @Test fun loadMoreButtonFetchesTheNextPageWhenTheFilteredRowsFit() {
        // With 45 more payments and one settlement the ledger spans three pages of 20, which the
        // range check confirms.
        repeat(45) { server.customerPays(server.seed.merchantCode, 10_000L + 10 * it) }
        runBlocking { api.settlementRequest(SettlementRequestBody("100000")) }
        val total = ledger().size
        assertTrue(total in 41..60)
        launch(); open("تراکنش‌ها")
        waitFor("${Fmt.fa(total)} تراکنش")
        // The settlement chip leaves a few rows on screen: the second page follows by itself, the third by the tail's button.
        open("تسویه")
        open("بارگذاری موارد بیشتر")
        compose.waitUntil(15_000) { Fmt.fa(total) in texts() }   // the «همه» chip counts the rows loaded
    }

    @Test fun receiptOpensWithServerSignatureAndVerifyLink() {
        // 123,450 rial is listed as +12,345 toman, which is the row opened below.
        val ref = server.customerPays(server.seed.merchantCode, 123_450L)
        val sig = runBlocking { api.transaction(ref).data!!.receiptSig!! }
        launch(); open("تراکنش‌ها")
        open("+۱۲٬۳۴۵")
        // The verify link is the server base URL with the reference and the server's receipt
        // signature as query parameters; the screen shows it verbatim and the copy button must put
        // the same string on the clipboard.
        val link = ServerConfig.baseUrl() + "/?verify=" + ref + "&sig=" + sig
        waitFor(link)
        assertTrue("امضای سرور" in texts())
        open("کپی")
        scenario.onActivity { a ->
            val cb = a.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            assertEquals(link, cb.primaryClip!!.getItemAt(0).text.toString())
        }
        // The signature taken from the receipt is accepted by the server's own verification.
        val v = runBlocking { api.verifyReceipt(VerifyReceiptBody(ref, sig)).data!! }
        assertTrue(v.valid)
    }

    @Test fun statementTotalsMatchLedgerAndCsvHasOneRowPerTransaction() {
        server.customerPays(server.seed.merchantCode, 77_770L)
        // Only rows created in the last 29 days count toward the expected totals.
        val rows = ledger().filter { Instant.parse(it.createdAt) > Instant.now().minus(29, ChronoUnit.DAYS) }
        // Each row is turned into toman by integer division before summing, and the statement must
        // show these sums as Fmt.group formats them.
        fun sum(dir: String) = rows.filter { it.entryDirection == dir }.sumOf { it.amount.toLong() / 10 }
        launch(); open("پروفایل"); open("صورت‌حساب مالی")
        waitFor("${Fmt.group(sum("CREDIT"))} تومان")
        waitFor("${Fmt.group(sum("DEBIT"))} تومان")

        open("دریافت CSV")
        var chooser: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null one is kept
        // across polls with ?:.
        compose.waitUntil(15_000) {
            scenario.onActivity { chooser = chooser ?: shadowOf(it).nextStartedActivity }
            chooser != null
        }
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ir.ixleza.merchant.fileprovider", uri.authority)
        var csv = ""   // the provider's cache root (file_paths.xml) is the app's cache folder
        scenario.onActivity { csv = java.io.File(it.cacheDir, uri.path!!.removePrefix("/cache/")).readText() }
        // With the leading byte-order mark dropped, the split must give a header plus one line per
        // transaction, so a trailing newline would add one to the count.
        val lines = csv.removePrefix("\uFEFF").split("\n")
        assertEquals(1 + rows.size, lines.size)
        // Each reference must end exactly one line, as its last quoted column.
        rows.forEach { t -> assertEquals(1, lines.count { it.endsWith(",\"${t.reference}\"") }) }
    }
}
