package ir.ixleza.merchant.ui

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import ir.ixleza.merchant.AppHarness
import ir.ixleza.merchant.MainActivity
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.Realtime
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A payment arrives while the app is open (job 8). Alone in its class: the process lifecycle the
 * live channel follows is a process-wide singleton, and each test class runs in its own JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LivePaymentTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun depositOnTheServerReachesTheOpenHomeScreen() {
        val server = AppHarness.startServer()
        Prefs.corePermsAsked = true
        AppHarness.startProcessLifecycle()
        AppHarness.login()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("خانه")
            compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); Realtime.connected }
            server.customerPays("KRNLAFTAB001", 250_000)
            waitText("۲۵٬۰۰۰", substring = true)
        }
        server.shutdown()
    }
}
