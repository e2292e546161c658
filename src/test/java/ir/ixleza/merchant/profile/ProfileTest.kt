/*
 * Drives MainActivity under Robolectric against a StubServer started before each test, checking
 * the profile tab (merchant details, the voice switch, logout) and the app-update check and
 * forced-update gate. Each test logs in through AppHarness, opens the screen with openProfile or
 * ActivityScenario, and waits on semantics text with waitFor, which idles the shadowed main looper
 * between checks so that coroutines resumed on Dispatchers.Main and toasts can progress. Several
 * tests then go past the UI and call the server directly with ServiceLocator's clients to confirm
 * server-side effects, such as a refused refresh token after logout or downloaded APK bytes equal
 * to the served ones.
 */
package ir.ixleza.merchant.profile

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.MainActivity
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.AppUpdate
import ir.ixleza.merchant.data.DeviceRegBody
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.ServerConfig
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.Session
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Profile and app update (jobs 16, 17) through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileTest {
    // The app's coroutines resume on the main thread, as on a device (the rule's default dispatcher
    // resumes them on OkHttp's threads, where the screens' toasts can't be made).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    /**
     * The Robolectric application context, used for shared preferences, the cache directory and
     * the shadow that records started activities.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Assigned in setUp before every test and shut down after it; tests read its seed for the
     * merchant's phone.
     */
    private lateinit var server: StubServer

    @Before fun setUp() {
        server = AppHarness.startServer()
        Prefs.corePermsAsked = true
    }
    @After fun tearDown() = server.shutdown()

    /** Waits for [done], running the main looper meanwhile. */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(15_000) {
        // Advances the paused main looper by 100 ms on each check, so work posted to it, including
        // coroutine resumptions on Dispatchers.Main, runs between checks of the condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    /**
     * Substring matching in the unmerged tree also finds text held by a child of a merged node; it
     * returns as soon as one such node exists.
     */
    private fun waitText(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Starts the app logged in and opens the profile tab. */
    private fun openProfile(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        waitText("پروفایل")
        // Takes index 0 because more than one node can carry this label.
        compose.onAllNodesWithText("پروفایل")[0].performClick()
        // Waits for a field the profile screen shows, so block starts only once the profile is
        // displayed and while the activity is still open inside use.
        waitText("کد ملی")
        block()
    }

    @Test fun profileListsTheMerchantAndKeepsVoiceOff() {
        AppHarness.login()
        openProfile {
            // Waits for the masked value before asserting the other fields, since the profile data
            // arrives after the screen appears.
            waitText("001****679")
            compose.onNodeWithText(Fmt.phonePretty(server.seed.merchantPhone)).assertExists()
            compose.onAllNodesWithText("سوپرمارکت آفتاب")[0].assertExists()
            assertTrue(Prefs.voice)
            // onNode fails unless exactly one toggleable node is on, so this relies on the voice
            // switch being the only switched-on toggle, which Prefs.voice being true makes so.
            compose.onNode(isToggleable() and isOn()).performScrollTo().performClick()
            compose.onAllNodes(isToggleable() and isOn()).assertCountEquals(0)
            assertFalse(Prefs.voice)
        }
    }

    @Test fun logoutEndsTheSessionDeletesThePushTokenAndReturnsToLogin() {
        AppHarness.login()
        // Registers push-1 with the server and stores the same value in Prefs.fcmToken, so that
        // after logout its removal can be checked on the server.
        runBlocking { callApi { ServiceLocator.api.deviceRegister(DeviceRegBody("push-1")) } }
        Prefs.fcmToken = "push-1"
        // Captured before logout so it can be replayed against the server afterwards.
        val refresh = Session.currentRefresh()!!
        openProfile {
            // Set just before logout so the later assertion shows that logout clears it.
            Prefs.lastPhone = server.seed.merchantPhone
            compose.onNodeWithText("خروج از حساب").performScrollTo().performClick()
            waitText("دریافت آنلاین واریزی‌های فروشگاه")
            assertFalse(Session.hasSession())
            assertNull(Prefs.lastPhone)
        }
        // The server refuses the old refresh token, and the push token is gone from the account.
        val body = """{"refreshToken":"$refresh"}""".toRequestBody("application/json".toMediaType())
        val reuse = Request.Builder().url("${ServerConfig.baseUrl()}/api/v1/auth/refresh").post(body).build()
        // Posted through plainHttp rather than callApi, so the raw HTTP success flag of the old
        // token is checked.
        assertFalse(ServiceLocator.plainHttp.newCall(reuse).execute().use { it.isSuccessful })
        // Logs in again so deviceDelete can run; a DEVICE_NOT_FOUND error shows logout already
        // removed push-1, and a success would fail the cast.
        AppHarness.login()
        val again = runBlocking { callApi { ServiceLocator.api.deviceDelete("push-1") } }
        assertEquals("DEVICE_NOT_FOUND", (again as ApiOutcome.Err).apiCode)
    }

    @Test fun profileCheckSaysTheAppIsUpToDate() {
        AppHarness.login()
        openProfile {
            compose.onNodeWithText("بررسی").performScrollTo().performClick()
            // waitFor keeps idling the looper until the latest toast contains the expected phrase.
            waitFor { ShadowToast.getTextOfLatestToast()?.contains("آخرین نسخهٔ") == true }
        }
    }

    @Test fun newerReleaseBelowTheMinimumIsNotForcedButTheCheckOffersIt() {
        // Per the test's name, this release is newer but not forced, so no gate appears on launch
        // and only the check offers it.
        server.setRelease(2, 1)
        AppHarness.login()
        openProfile {
            compose.onNodeWithText("بررسی").performScrollTo().performClick()
            waitText("به‌روزرسانی را بزنید")
        }
    }

    @Test fun checkWithoutAReleaseSaysItFailed() {
        AppHarness.login()
        openProfile {
            // The release is looked for where the server has none (404).
            app.getSharedPreferences("server_config", Context.MODE_PRIVATE).edit().putString("base_url", "${ServerConfig.baseUrl()}/off").commit()
            compose.onNodeWithText("بررسی").performScrollTo().performClick()
            waitFor { ShadowToast.getTextOfLatestToast()?.contains("ناموفق") == true }
            // The check button's label is shown again once the failed check ends.
            waitText("بررسی")
        }
    }

    @Test fun forcedReleaseOpensTheGateDownloadsAndInstalls() {
        server.setRelease(2, 2)
        AppHarness.login()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The gate appears straight after launch, without opening the profile tab.
            waitText("به‌روزرسانی را بزنید")
            compose.onNodeWithText("به‌روزرسانی").performScrollTo().performClick()
            waitText("نصب نسخهٔ جدید")
            compose.onNodeWithText("نصب نسخهٔ جدید").performScrollTo().performClick()
        }
        val file = File(app.cacheDir, "updates/ixleza-merchant-2.apk")
        // The release is fetched again to learn its apkUrl, whose bytes must equal the saved file.
        val rel = runBlocking { AppUpdate.fetchLatestRelease() }!!
        val served = ServiceLocator.plainHttp.newCall(Request.Builder().url(rel.apkUrl).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(served, file.readBytes())
        // The progress the gate shows ends at 100% with every byte counted.
        val seen = mutableListOf<Triple<Float, Long, Long>>()
        // Downloads again on Dispatchers.IO while this thread keeps idling the main looper until
        // the async job completes, recording every progress report.
        val job = CoroutineScope(Dispatchers.IO).async { AppUpdate.downloadUpdateApk(app, rel) { p, d, t -> seen += Triple(p, d, t) } }
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // The last report must be full progress with downloaded and total both equal to the APK
        // size; a 4096-byte APK ends at Triple(1.0, 4096, 4096).
        assertEquals(Triple(1f, served.size.toLong(), served.size.toLong()), seen.last())
        // The install intent started by the earlier tap on the gate's install button.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        // The data must be the FileProvider content URI for the saved APK under the package's
        // fileprovider authority.
        assertEquals(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file), started.data)
        // The read grant lets the installer open the content URI.
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
