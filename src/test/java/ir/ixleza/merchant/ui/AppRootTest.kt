/*
 * Drives MainActivity under Robolectric against the StubServer from AppHarness: phone entry, the
 * new-device code step, wrong PINs up to the lock, the lock screen of a kept session, the
 * first-start permission grant that starts MerchantStatusService, and the return to login when
 * token refresh is refused. Every test gets a fresh server in setUp, which tearDown shuts down.
 * setUp also marks the core permissions as asked, so the prompt stays away unless a test resets
 * that flag. Each test launches the activity itself and moves between screens by waiting for texts
 * with waitText.
 */
package ir.ixleza.merchant.ui

import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.MainActivity
import ir.ixleza.merchant.data.MerchantStatusService
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.Session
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** The program's start and session (jobs 1, 2, 3, 8, 22), through MainActivity and the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppRootTest {
    /**
     * An empty rule creates no activity of its own; it attaches to the one each test launches with
     * ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun setUp() {
        server = AppHarness.startServer()
        Prefs.corePermsAsked = true
    }

    @After fun tearDown() = server.shutdown()

    /**
     * With substring false, a node's text must equal text exactly. On timeout, every text on
     * screen is printed before the failure is rethrown.
     */
    private fun waitText(text: String, substring: Boolean = false) {
        try {
            compose.waitUntil(15_000) {
                // Robolectric's main looper runs posted work only when idled, so each poll drains
                // it; without this the screen would never move on.
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: Throwable) {
            val t = compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.Text), true)
                .fetchSemanticsNodes().flatMap { n -> n.config[androidx.compose.ui.semantics.SemanticsProperties.Text].map { it.text } }
            println("SCREEN waiting for '$text': " + t)
            throw e
        }
    }

    /**
     * Clicks, in order, the node whose text is Fmt.fa of each character; "12" makes two clicks.
     */
    private fun typeDigits(digits: String) = digits.forEach { compose.onNodeWithText(Fmt.fa(it.toString())).performClick() }

    @Test fun loggedOutStartAsksForThePhoneAndChecksItsFormat() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("شماره موبایل")
            // "0912" is only part of a number, so pressing continue must show the invalid-number
            // message instead of moving on.
            compose.onNodeWithText("شماره موبایل").performTextInput("0912")
            compose.onNodeWithText("ادامه").performClick()
            waitText("شمارهٔ موبایل معتبر نیست")
        }
    }

    @Test fun newDeviceConfirmsItsCodeThenRightPinOpensHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("شماره موبایل")
            compose.onNodeWithText("شماره موبایل").performTextInput(AppHarness.PHONE)
            compose.onNodeWithText("ادامه").performClick()
            waitText("رمز حساب کارنیلا")
            typeDigits(AppHarness.PIN)
            waitText("محیط تست — کد:", substring = true)
            // The stub shows the device code after a test-environment label. The part after ": "
            // is taken and passed through Fmt.en before it is typed.
            val code = compose.onAllNodes(hasText("محیط تست — کد:", true)).fetchSemanticsNodes().first()
                .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text.substringAfter(": ")
            typeDigits(Fmt.en(code))
            waitText("بعداً")
            compose.onNodeWithText("بعداً").performClick()
            waitText("خانه")
            assertEquals(AppHarness.PHONE, Prefs.lastPhone)
        }
    }

    @Test fun wrongPinShowsTheDialogAndRepeatedFailuresLockIt() {
        // Logging in and then clearing the Session makes the start show the phone screen again for
        // an existing account.
        AppHarness.login()
        Session.clear()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("شماره موبایل")
            compose.onNodeWithText("شماره موبایل").performTextInput(AppHarness.PHONE)
            compose.onNodeWithText("ادامه").performClick()
            waitText("رمز حساب کارنیلا")
            typeDigits("0000")
            waitText("رمز نادرست است")
            // The wrong PIN before the loop is failure 1. Passes it = 0, 1 and 2 are failures 2 to
            // 4 and still show the wrong-PIN dialog. Pass it = 3 is the fifth failure, at which
            // the stub's checkPin locks the account. Each pass first dismisses the previous
            // dialog.
            repeat(4) {
                compose.onNodeWithText("متوجه شدم").performClick()
                typeDigits("0000")
                waitText(if (it < 3) "رمز نادرست است" else "رمز موقتاً قفل شد")
            }
        }
    }

    @Test fun keptSessionOpensTheLockScreenAndThePinUnlocksIt() {
        // keepPhone = true leaves a kept session, so the start opens the lock screen and only the
        // PIN is asked.
        AppHarness.login(keepPhone = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("صندوق فروشگاه قفل است")
            typeDigits(AppHarness.PIN)
            waitText("خانه")
        }
    }

    @Test fun grantAtTheFirstStartStartsTheStatusService() {
        Prefs.corePermsAsked = false
        AppHarness.login()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitText("اجازه می\u200cدهم")
            compose.onNodeWithText("اجازه می\u200cدهم").performClick()
            // Robolectric shows no system dialog. The test therefore grants the last requested
            // permissions on the shadow application and delivers an all-granted result to
            // onRequestPermissionsResult itself.
            scenario.onActivity { a ->
                val req = shadowOf(a).lastRequestedPermission
                shadowOf(a.application).grantPermissions(*req.requestedPermissions)
                a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            compose.waitForIdle()
            val app = ApplicationProvider.getApplicationContext<Application>()
            // nextStartedService gives null once its queue is empty, which ends the sequence. The
            // list of class names doubles as the failure message.
            val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
            assertTrue(started.toString(), MerchantStatusService::class.java.name in started)
        }
    }

    @Test fun refusedRefreshReturnsToLoginWithTheToast() {
        AppHarness.login()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("تراکنش‌ها")   // the home's tile, once the dashboard has loaded
            // With refresh tokens revoked and access tokens expired, the request after the tap is
            // refused and its refresh fails. This must clear the session and bring back the phone
            // screen with a toast.
            server.revokeRefreshTokens()
            server.expireAccessTokens()
            compose.onNodeWithText("تراکنش‌ها").performClick()
            waitText("شماره موبایل")
            assertFalse(Session.hasSession())
            assert(ShadowToast.getTextOfLatestToast() != null)
        }
    }
}
