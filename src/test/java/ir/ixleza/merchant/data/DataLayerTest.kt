/*
 * Exercises the network layer against a MockWebServer: each test queues canned responses in order,
 * calls callApi around the app's API, then checks the outcome, the requests the server saw and the
 * Session token state. setUp points the app at the mock server through the stored base URL and
 * rebuilds the API, so it must run before any call. The last test checks the Fmt date and amount
 * formatters without the network.
 */
package ir.ixleza.merchant.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.ixleza.merchant.ui.Fmt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val server = MockWebServer()
    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    @Before fun setUp() {
        server.start()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // commit() writes synchronously, so the URL is already stored when rebuildApi reads the
        // configuration on the next line.
        ctx.getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
            .putString("base_url", server.url("/").toString()).commit()
        ServiceLocator.rebuildApi()
        // Clearing the session keeps tokens saved by one test from being sent in the next.
        Session.clear()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * The four queued responses are consumed in order by the four calls below, one each.
     */
    @Test fun callApiGivesOkErrAndFail() = runBlocking {
        server.enqueue(json(200, """{"success":true,"data":{"balance":"50000"}}"""))
        server.enqueue(json(200, """{"success":false,"error":{"code":"NOPE","message":"رد شد"}}"""))
        server.enqueue(json(400, """{"success":false,"error":{"code":"AUTH_INVALID_PIN","message":"رمز اشتباه"}}"""))
        server.enqueue(json(200, "not json"))
        assertEquals("50000", (callApi { ServiceLocator.api.wallet() } as ApiOutcome.Ok).data.balance)
        assertEquals(ApiOutcome.Err("NOPE", "رد شد", "NOPE"), callApi { ServiceLocator.api.wallet() })
        // An HTTP error status puts HTTP_ and the status in the outcome's first field and keeps
        // the server's own code in the third; a 200 with success false keeps the server code in
        // both.
        assertEquals(ApiOutcome.Err("HTTP_400", "رمز اشتباه", "AUTH_INVALID_PIN"), callApi { ServiceLocator.api.wallet() })
        // A body that is not JSON gives Fail rather than Err.
        assertTrue(callApi { ServiceLocator.api.wallet() } is ApiOutcome.Fail)
    }

    /**
     * Three requests are expected in this order: the original with the old token, the refresh
     * carrying refresh token r1, and one retry with the new access token.
     */
    @Test fun refreshesTheTokenOnceOn401() = runBlocking {
        Session.saveTokens("old", "r1")
        server.enqueue(json(401, "{}"))
        server.enqueue(json(200, """{"success":true,"data":{"accessToken":"new","refreshToken":"r2"}}"""))
        server.enqueue(json(200, """{"success":true,"data":{"balance":"7"}}"""))
        assertTrue(callApi { ServiceLocator.api.wallet() } is ApiOutcome.Ok)
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/v1/auth/refresh", refresh.path)
        assertTrue(refresh.body.readUtf8().contains("\"r1\""))
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals("r2", Session.currentRefresh())
    }

    @Test fun refusedRefreshClearsTheSessionAndTellsTheUser() = runBlocking {
        Session.saveTokens("old", "r1")
        // UNDISPATCHED starts the collector at once, so it is already waiting on Session.expired
        // before the refused refresh emits.
        val expired = async(start = CoroutineStart.UNDISPATCHED) { Session.expired.first() }
        server.enqueue(json(401, "{}"))
        server.enqueue(json(401, """{"success":false,"error":{"code":"AUTH_REFRESH_INVALID","message":"x"}}"""))
        assertEquals("HTTP_401", (callApi { ServiceLocator.api.wallet() } as ApiOutcome.Err).code)
        // Only the original call and the refused refresh reach the server; no retry follows.
        assertEquals(2, server.requestCount)
        assertFalse(Session.hasSession())
        assertTrue(expired.await().isNotBlank())
    }

    @Test fun fmtGivesJalaliDatesAndToman() {
        assertEquals("۱۴۰۳/۰۱/۰۱", Fmt.jalaliShort("2024-03-20T12:00:00Z"))
        assertEquals("۱۱ دی ۱۳۷۸", Fmt.jalaliDateOnly("2000-01-01T12:00:00Z"))
        // tomanOf takes rial and divides by ten: 125000 rial shows as 12,500 toman in Persian
        // digits with a Persian grouping mark.
        assertEquals("۱۲٬۵۰۰", Fmt.tomanOf(125000L))
        // The string form also drops the last rial digit: 125005 gives 12,500, not 12,501.
        assertEquals("۱۲٬۵۰۰", Fmt.toman("125005"))
    }
}
