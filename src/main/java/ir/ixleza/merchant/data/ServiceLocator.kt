package ir.ixleza.merchant.data

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Wires Retrofit to the backend.
 *
 *  - Per-call HTTP errors are converted to typed [ApiOutcome]s by callApi.
 *  - An authed [OkHttpClient] attaches the Bearer token from [Session] and hands 401s to
 *    its [TokenAuthenticator]. A separate plain client is used by the TokenAuthenticator
 *    itself; all clients share the same User-Agent and X-Ixleza-App headers.
 */
object ServiceLocator {

    /** Plain (unauthenticated) client; also the transport the TokenAuthenticator uses. */
    internal lateinit var plainClient: OkHttpClient
    private lateinit var authedClient: OkHttpClient
    /** KYC endpoints can be much slower than regular calls; longer timeout. */
    private lateinit var kycClient: OkHttpClient

    lateinit var api: MerchantApi
        private set
    lateinit var kycApi: MerchantApi
        private set

    /** Unknown-field tolerant, type-coercing Json. */
    val json = Json {
        ignoreUnknownKeys = true
        // A null or unknown enum value for a non-nullable field that has a default is decoded as
        // that default instead of failing.
        coerceInputValues = true
        // Null properties are left out when encoding, and a missing nullable field decodes as
        // null.
        explicitNulls = false
        // Properties equal to their default values are not sent in request bodies.
        encodeDefaults = false
    }

    /** Public access to the plain (unauthenticated) client. */
    val plainHttp: OkHttpClient
        get() = plainClient

    /**
     * The stores must be initialised before any client is built, because the interceptors call
     * Session.access() and DeviceId.get(), and build() reads ServerConfig.baseUrl(). Reading api
     * or kycApi before init throws, since both are lateinit.
     */
    fun init(ctx: Context) {
        ServerConfig.init(ctx)
        Prefs.init(ctx)
        DeviceId.init(ctx)
        Session.init(ctx)

        // If the package lookup fails, the User-Agent is sent without the version.
        val ua = try {
            val pm = ctx.packageManager
            val v = pm.getPackageInfo(ctx.packageName, 0).versionName
            "ixleza-merchant/${v ?: "?"} okhttp/4.12"
        } catch (_: Exception) {
            "ixleza-merchant okhttp/4.12"
        }

        // Plain client: used by the TokenAuthenticator to avoid recursion.
        // No auth or token-authenticator layers — same UA and headers.
        plainClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("User-Agent", ua)
                        .header("X-Ixleza-App", "merchant")
                        .build(),
                )
            }
            .build()

        // Authed client: attaches Bearer token and device headers; 401s go to the TokenAuthenticator.
        authedClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = Session.access()
                // The token is read on every request, so a refreshed token is used by later calls
                // without rebuilding the client.
                val req = chain.request().newBuilder()
                    .header("User-Agent", ua)
                    .header("X-Ixleza-App", "merchant")
                    .header("X-Device-Id", DeviceId.get())
                    .header("X-Device-Name", DeviceName.get())
                // With no token, the request goes out without an Authorization header.
                if (token != null) req.header("Authorization", "Bearer $token")
                chain.proceed(req.build())
            }
            .authenticator(TokenAuthenticator(plainClient, json))
            .build()

        // KYC client: same auth layers, longer read timeout.
        kycClient = authedClient.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        // This must run after authedClient and kycClient are assigned, because build() reads both.
        rebuildApi()
    }

    /**
     * (Re)build both Retrofit instances against the current base URL.
     */
    fun rebuildApi() {
        val converter = json.asConverterFactory("application/json".toMediaType())
        // The instances are replaced, so a caller holding an earlier api reference keeps the old
        // base URL.
        api = build(converter, authedClient)
        kycApi = build(converter, kycClient)
    }

    private fun build(converter: Converter.Factory, client: OkHttpClient): MerchantApi =
        try {
            Retrofit.Builder()
                .baseUrl("${ServerConfig.baseUrl()}/")
                .client(client)
                .addConverterFactory(converter)
                .build()
                .create(MerchantApi::class.java)
        } catch (_: Exception) {
            // If Retrofit rejects the configured base URL, the fixed default is used so api is
            // always assigned.
            Retrofit.Builder()
                .baseUrl("${ServerConfig.DEFAULT_BASE_URL}/")
                .client(client)
                .addConverterFactory(converter)
                .build()
                .create(MerchantApi::class.java)
        }

    /** Pre-login connectivity probe. Plain client — no auth needed. */
    suspend fun healthOk(): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("${ServerConfig.baseUrl()}/api/health").build()
            plainClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use false
                val body = resp.body?.string() ?: return@use false
                json.parseToJsonElement(body).jsonObject["status"]
                    ?.jsonPrimitive?.contentOrNull == "ok"
            }
        } catch (_: Exception) {
            // A network error, an empty body or a non-object JSON response all count as unhealthy.
            false
        }
    }
}
