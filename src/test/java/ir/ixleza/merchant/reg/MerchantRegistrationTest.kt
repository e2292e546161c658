/*
 * Exercises merchant sign-up and application follow-up through MainActivity under Robolectric with
 * native graphics, against a StubServer started before each test. Tests act on the Compose UI by
 * visible text through tap, field and waitText, which wait up to 15 s for a node and, on timeout,
 * report every text on screen. Some steps are prepared through the API instead of the UI:
 * loginByApi and accountByApi store tokens or build an account, and server.setApplicationStatus
 * changes the application's state between screens. Document pickers are answered by shadowing the
 * activity result with a PNG written in setUp, and Persian digits shown or typed are converted
 * with fa and latin.
 */
package ir.ixleza.merchant.reg

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ActivityScenario
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.MainActivity
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.IdentityVerifyBody
import ir.ixleza.merchant.data.NcVerifyBody
import ir.ixleza.merchant.data.OtpVerifyBody
import ir.ixleza.merchant.data.PhoneBody
import ir.ixleza.merchant.data.PinSetBody
import ir.ixleza.merchant.data.PinVerifyBody
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.ServerConfig
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.Session
import ir.ixleza.merchant.data.callApi
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer
import stubs.arr
import stubs.s

/** Jobs 4 and 5: registering as a merchant from the login screen, then following the application. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
class MerchantRegistrationTest {
    /**
     * Created empty: each test launches MainActivity itself through ActivityScenario, and the rule
     * gives access to its Compose hierarchy.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer
    /**
     * A temporary PNG written in setUp and returned to every document picker.
     */
    private lateinit var photo: File

    @Before fun setUp() {
        server = AppHarness.startServer()
        // Clears stored tokens and the last phone so the app starts logged out, without the lock a
        // last phone would bring.
        Session.clear(); Prefs.lastPhone = null
        photo = File.createTempFile("doc", ".png").also { f ->
            val bmp = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF1B3A6B.toInt()) }
            // A 320×200 solid bitmap saved as PNG, a lossless format for which the quality value
            // has no effect.
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @After fun tearDown() = server.shutdown()

    @Test fun phoneWithAnAccountIsSentToLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("ثبت‌نام پذیرنده")
            field("شمارهٔ همراه").performTextInput(server.seed.merchantPhone)
            tap("ادامه")
            // The server reports the phone as already registered, and the flow stops there.
            waitText("این شماره قبلاً در کارنیلا حساب دارد", substring = true)
            // No code-entry field appears, showing no OTP step was reached.
            assertTrue(compose.onAllNodesWithText("کد تأیید").fetchSemanticsNodes().isEmpty())
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun newcomerRegistersAndSeesThePendingApplication() {
        val who = server.seed.newcomer
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("ثبت‌نام پذیرنده")
            field("شمارهٔ همراه").performTextInput(who.s("phone")!!)
            tap("ادامه")
            // The test environment shows the OTP after a colon; the part after it is trimmed and
            // turned from Persian to Latin digits, so '۱۲۳۴' becomes '1234'.
            val code = latin(waitText("محیط تست — کد:", substring = true).substringAfter(":").trim())
            field("کد تأیید").performTextInput(code)
            tap("تأیید کد")

            // A birth date the registry does not hold is refused; the right one shows the registry's names.
            field("تاریخ تولد").performTextInput("1370/01/01")
            tap("استعلام")
            waitText("تاریخ تولد با اطلاعات ثبت‌احوال مطابقت ندارد")
            // performTextReplacement overwrites the refused date instead of appending to it.
            field("تاریخ تولد").performTextReplacement(who.s("birthDate")!!)
            tap("استعلام")
            // The registry's first and last name, joined by a space, confirm the identity.
            waitText("${who.s("firstName")} ${who.s("lastName")}")
            tap("بله، ادامه")

            field("کد ملی").performTextInput(who.s("nationalCode")!!)
            tap("تأیید کد ملی")
            // After the welcome, the PIN 2580 is entered on the on-screen keypad, each key found
            // by its Persian digit label from fa.
            waitText("${who.s("firstName")} عزیز، خوش آمدید")
            "2580".forEach { tap(fa(it.toString())) }
            // The account now exists: fast login is offered (Robolectric reports a biometric sensor).
            waitText("حساب شما ساخته شد — برای ورودهای بعدی بدون پیامک، همین حالا اثر انگشت را فعال کنید.")
            // Declines fast login so the flow moves on to the terms.
            tap("بعداً")

            waitText("قوانین پذیرندگی")
            waitText("قوانین پذیرندگی کارنیلا", substring = true)
            // onNode fails unless exactly one toggleable node exists, here the acceptance switch
            // that enables the next step.
            compose.onNode(isToggleable()).performClick()
            tap("پذیرش و ادامه")

            field("نام فروشگاه").performTextInput("نانوایی امید")
            tap("ادامه")

            // Someone else's SHEBA (valid checksum) is refused by the bank check.
            field("شمارهٔ شبا").performTextInput(Json.parseToJsonElement(File("stubs/seed.json").readText()).jsonObject.arr("bankAccounts").first { it.s("sheba") != server.seed.newcomerSheba }.s("sheba")!!)
            tap("استعلام مالکیت شبا")
            waitText("این شبا به نام شما نیست", substring = true)
            // The right one, its first digit typed last with the caret put back at the start.
            val digits = server.seed.newcomerSheba.drop(2)
            // digits drops the SHEBA's first two characters; for '1234…', '234…' is typed, the
            // caret moved to 0, and '1' inserted there, so the field must end holding '1234…'.
            field("شمارهٔ شبا").performTextReplacement(digits.drop(1))
            field("شمارهٔ شبا").performTextInputSelection(TextRange(0))
            field("شمارهٔ شبا").performTextInput(digits.take(1))
            tap("استعلام مالکیت شبا")
            waitText("✓ به نام ${who.s("firstName")} ${who.s("lastName")}", substring = true)
            tap("ادامه")

            // Three documents are captured, each answered from the file picker.
            repeat(3) {
                tap("عکس گرفتن")
                pickPhoto(scenario)
            }
            // One retake button per captured document proves all three were accepted.
            assertEquals(3, compose.onAllNodesWithText("دوباره").fetchSemanticsNodes().size)
            tap("ثبت نهایی درخواست")
            waitText("درخواست شما ثبت شد")
            tap("مشاهدهٔ وضعیت درخواست")
            waitText("درخواست شما نزد کارشناس پذیرنده در حال بررسی است")
            waitText("نانوایی امید")
        }
        // Completing registration leaves the phone remembered as the last phone.
        assertEquals(who.s("phone"), Prefs.lastPhone)
    }

    @Test fun rejectedApplicationShowsTheReasonAndResubmissionMakesItPendingAgain() {
        val phone = server.seed.merchantPhone
        // Set before login so the app opens on the status screen at this stage.
        server.setApplicationStatus(phone, "PENDING_MANAGER")
        loginByApi(phone, server.seed.merchantPin)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitText("کارشناس تأیید کرد — در انتظار تأیید نهایی مدیر پذیرندگان")
            // Rejected with only the national ID card image requested again.
            server.setApplicationStatus(phone, "REJECTED", "تصویر کارت ملی خوانا نیست", listOf("national_id_card"))
            tap("بررسی مجدد وضعیت")
            waitText("تصویر کارت ملی خوانا نیست")
            tap("ارسال مجدد مدارک")
            waitText("این مدارک را دوباره بفرستید:")
            // The selfie document is not among those requested, so only the named one is offered.
            assertTrue(compose.onAllNodesWithText("سلفی با مدرک شناسایی").fetchSemanticsNodes().isEmpty())
            tap("عکس گرفتن")
            pickPhoto(scenario)
            tap("ارسال برای بررسی مجدد")
            waitText("درخواست شما نزد کارشناس پذیرنده در حال بررسی است")
        }
    }

    @Test fun accountWithoutApplicationCanContinueLaterOrGoOn() {
        val who = server.seed.newcomer
        // The account exists without an application and no tokens are stored.
        accountByApi(who.s("phone")!!, who.s("birthDate")!!, who.s("nationalCode")!!)
        ActivityScenario.launch(MainActivity::class.java).use {
            field("").performTextReplacement(who.s("phone")!!)
            tap("ادامه")
            "2580".forEach { tap(fa(it.toString())) }
            waitText("حساب شما ساخته شد")
            // Enters the registration, then backs out of it and postpones.
            tap("ادامه ثبت‌نام")
            waitText("قوانین پذیرندگی")
            tap("بازگشت")
            tap("بعداً ادامه می‌دهم")
            waitText("خانه")
        }
        // The choice lasts for that run only: the next start offers the registration again.
        ActivityScenario.launch(MainActivity::class.java).use {
            // The phone remembered on the first run now brings the locked screen instead of the
            // login form.
            waitText("صندوق فروشگاه قفل است")
            "2580".forEach { tap(fa(it.toString())) }
            waitText("حساب شما ساخته شد")
        }
    }

    @Test fun statusScreenLogoutEndsTheServerSession() {
        // A pending application makes the app open on the status screen after login.
        server.setApplicationStatus(server.seed.merchantPhone, "PENDING_EXPERT")
        loginByApi(server.seed.merchantPhone, server.seed.merchantPin)
        val refresh = Session.currentRefresh()!!
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("خروج از حساب")
            waitText("شماره موبایل")
        }
        val req = Request.Builder().url("${ServerConfig.baseUrl()}/api/v1/auth/refresh")
            .post("{\"refreshToken\":\"$refresh\"}".toRequestBody("application/json".toMediaType())).build()
        // Exactly 401 is expected for the refresh token after the status screen's logout.
        assertEquals(401, ServiceLocator.plainHttp.newCall(req).execute().use { it.code })
    }

    // ── helpers ──
    private fun fa(s: String) = s.map { if (it.isDigit()) '۰' + (it - '0') else it }.joinToString("")
    /**
     * Inverse of fa: each of '۰'..'۹' maps to '0'..'9' by offset from '۰', so '۲۵' gives '25';
     * other characters pass through.
     */
    private fun latin(s: String) = s.map { if (it in '۰'..'۹') '0' + (it - '۰') else it }.joinToString("")

    private fun waitText(text: String, substring: Boolean = false): String {
        // Waits up to 15 s; on timeout the AssertionError lists every text on screen to show what
        // was displayed instead.
        try { compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } }
        catch (e: Throwable) { throw AssertionError("«$text» not on screen: " + screenTexts(), e) }
        // Returns the joined text of the first match, so callers can read a value off the screen.
        return compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().first()
            .config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }
    }

    /**
     * Uses the unmerged tree so the failure message includes texts of merged children.
     */
    private fun screenTexts() = compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    private fun tap(text: String) {
        waitText(text)
        val node = compose.onAllNodesWithText(text)[0]
        // Scrolling is attempted but its failure ignored, since a node with no scrollable ancestor
        // cannot be scrolled to.
        runCatching { node.performScrollTo() }
        node.performClick()
        // Lets recomposition settle so the next lookup sees the screen the click produced.
        compose.waitForIdle()
    }

    private fun field(label: String): SemanticsNodeInteraction {
        // Matches editable nodes whose text, label included, contains label.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // onNode fails unless exactly one editable node matches.
        return compose.onNode(hasSetTextAction() and hasText(label, substring = true)).also { runCatching { it.performScrollTo() } }
    }

    /** Answers the capture screen's file picker (ACTION_GET_CONTENT) with the test photo. */
    private fun pickPhoto(scenario: ActivityScenario<MainActivity>) {
        tap("انتخاب از فایل‌ها")
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            // The capture screen must have launched a content picker for a result.
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            // Feeds RESULT_OK with the PNG's file URI back to the activity as the picker's answer.
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        compose.waitForIdle()
    }

    /** Logs in through the app's API as MainActivity would find it afterwards (no lock: no last phone). */
    private fun loginByApi(phone: String, pin: String) = runBlocking {
        var d = (callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, pin)) } as ApiOutcome.Ok).data
        // When the server demands device verification, the same PIN is sent again with the OTP it
        // returned as the device code.
        if (d.deviceVerificationRequired == true) d = (callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, pin, deviceCode = d.devOtp)) } as ApiOutcome.Ok).data
        Session.saveTokens(d.accessToken, d.refreshToken)
    }

    /** An account made through the API's OTP, identity, national code and PIN steps, with no application (not logged in). */
    private fun accountByApi(phone: String, birth: String, nc: String) = runBlocking {
        val api = ServiceLocator.api
        // Each step returns a tempToken that the next step needs, so the order OTP, identity,
        // national code, PIN is required.
        val otp = (callApi { api.otpSend(PhoneBody(phone)) } as ApiOutcome.Ok).data.devOtp!!
        var t = (callApi { api.otpVerify(OtpVerifyBody(phone, otp)) } as ApiOutcome.Ok).data.tempToken
        t = (callApi { api.identityVerify(IdentityVerifyBody(phone, birth, t)) } as ApiOutcome.Ok).data.tempToken
        t = (callApi { api.nationalIdVerify(NcVerifyBody(phone, nc, t)) } as ApiOutcome.Ok).data.tempToken
        // The PIN 2580 matches the one the UI tests type on the keypad.
        callApi { api.pinSet(PinSetBody(phone, "2580", "2580", t)) } as ApiOutcome.Ok
    }
}
