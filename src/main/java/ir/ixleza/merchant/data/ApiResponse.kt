package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** The envelope every endpoint answers in: `{success, data, error:{code,message}}`. */
@Serializable
data class ApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val error: ApiError? = null,
)

/** Error part of the envelope. */
@Serializable
data class ApiError(val code: String? = null, val message: String? = null)

/** What callApi hands to callers: data, a server refusal, or a failure (network, parsing). */
sealed class ApiOutcome<out T> {
    data class Ok<T>(val data: T) : ApiOutcome<T>()
    /** [code] is the envelope's code, or HTTP_<status>; [apiCode] the server's own code, if any. */
    data class Err(val code: String, val message: String, val apiCode: String? = null) : ApiOutcome<Nothing>()
    data class Fail(val e: Throwable) : ApiOutcome<Nothing>()
}

/** Body of the refresh endpoint, sent by [TokenAuthenticator]. */
@Serializable
data class RefreshRequest(val refreshToken: String)
