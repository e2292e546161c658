package ir.ixleza.merchant.profile

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.AppReleaseData
import ir.ixleza.merchant.data.DeviceRegBody
import ir.ixleza.merchant.data.MeUser
import ir.ixleza.merchant.data.PinVerifyBody
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.Session
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.checkAppUpdate
import ir.ixleza.merchant.ui.screens.ProfileScreen
import ir.ixleza.merchant.ui.screens.UpdateGateScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: StubServer

    @Before fun setUp() { server = AppHarness.startServer() }
    @After fun tearDown() = server.shutdown()

    /** Logs in as the seed's merchant through the app's API (PIN, then the new device's code). */
    private fun login(): MeUser = runBlocking {
        val phone = server.seed.merchantPhone
        var d = (callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, server.seed.merchantPin)) } as ApiOutcome.Ok).data
        if (d.deviceVerificationRequired == true)
            d = (callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, server.seed.merchantPin, null, d.devOtp)) } as ApiOutcome.Ok).data
        Session.saveTokens(d.accessToken, d.refreshToken)
        Prefs.lastPhone = phone
        (callApi { ServiceLocator.api.me() } as ApiOutcome.Ok).data.user!!
    }

    private var loggedOut = false
    private fun showProfile(me: MeUser) =
        compose.setContent { ProfileScreen(null, null, me, {}, {}, { loggedOut = true }) }

    @Test fun profileListsTheMerchantAndKeepsTheVoiceSwitch() {
        val me = login()
        showProfile(me)
        compose.onNodeWithText(Fmt.phonePretty(server.seed.merchantPhone)).assertExists()
        compose.onNodeWithText("سوپرمارکت آفتاب").assertExists()
        compose.onNodeWithText(me.nationalCodeMasked!!).assertExists()
        assertTrue(Prefs.voice)
        println(compose.onRoot().printToString())
        compose.onNode(isToggleable()).assertIsOn().performClick()
        assertFalse(Prefs.voice)
    }

    @Test fun logoutClearsTheSessionAndDeletesThePushToken() {
        login()
        runBlocking { callApi { ServiceLocator.api.deviceRegister(DeviceRegBody("push-1")) } }
        Prefs.fcmToken = "push-1"
        showProfile(runBlocking { (callApi { ServiceLocator.api.me() } as ApiOutcome.Ok).data.user!! })
        compose.onNodeWithText("خروج از حساب").performScrollTo().performClick()
        compose.waitUntil(5000) { loggedOut }
        assertFalse(Session.hasSession())
        login()
        val again = runBlocking { callApi { ServiceLocator.api.deviceDelete("push-1") } }
        assertEquals("DEVICE_NOT_FOUND", (again as ApiOutcome.Err).apiCode)
    }

    @Test fun profileCheckSaysUpToDate() {
        showProfile(login())
        compose.onNodeWithText("بررسی").performScrollTo().performClick()
        compose.waitUntil(5000) { ShadowToast.getTextOfLatestToast()?.contains("آخرین نسخه") == true }
    }

    @Test fun forcedReleaseDownloadsAndInstalls() {
        server.setRelease(2, 2)
        val gate = mutableStateOf<AppReleaseData?>(null)
        runBlocking { checkAppUpdate(app, gate) }
        val rel = gate.value!!
        compose.setContent { UpdateGateScreen(rel) }
        compose.onNodeWithText("به‌روزرسانی").performScrollTo().performClick()
        try { compose.waitUntil(10000) { compose.onAllNodes(hasText("نصب نسخهٔ جدید")).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { compose.onRoot().printToLog("DBG"); println(compose.onRoot().printToString()); throw e }
        compose.onNodeWithText("نصب نسخهٔ جدید").performScrollTo().performClick()
        val file = File(app.cacheDir, "updates/ixleza-merchant-2.apk")
        val served = ServiceLocator.plainHttp.newCall(Request.Builder().url(rel.apkUrl).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(served, file.readBytes())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertTrue(started.data.toString(), started.data.toString().endsWith("ixleza-merchant-2.apk"))
    }
}
