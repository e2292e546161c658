package ir.ixleza.merchant.data

import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

/**
 * On a 401, refreshes the access token with the refresh token over the plain client and retries
 * the request once. With no refresh token, a refused refresh, or a retry that is refused again,
 * it gives up and the 401 reaches callApi, which clears the session.
 */
class TokenAuthenticator(private val plainClient: OkHttpClient, private val json: Json) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.priorResponse != null) return null
        val refresh = Session.currentRefresh() ?: return null
        synchronized(this) {
            // Another request may have refreshed the token while this one waited.
            val current = Session.access()
            val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
            if (current != null && current != sent) return withToken(response, current)

            val body = json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refresh))
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url("${ServerConfig.baseUrl()}/api/v1/auth/refresh").post(body).build()
            val data = try {
                plainClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return null
                    val text = resp.body?.string() ?: return null
                    json.decodeFromString(ApiResponse.serializer(LoginData.serializer()), text)
                        .takeIf { it.success }?.data
                }
            } catch (_: Exception) {
                null
            } ?: return null
            if (data.accessToken.isBlank()) return null
            if (data.refreshToken.isNotBlank()) Session.saveTokens(data.accessToken, data.refreshToken)
            else Session.saveAccess(data.accessToken)
            return withToken(response, data.accessToken)
        }
    }

    private fun withToken(response: Response, token: String): Request =
        response.request.newBuilder().header("Authorization", "Bearer $token").build()
}
