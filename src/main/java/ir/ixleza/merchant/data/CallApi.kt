package ir.ixleza.merchant.data

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/**
 * Run a Retrofit call and normalize everything into ApiOutcome — callers
 * must never see exceptions.
 */
suspend fun <T> callApi(block: suspend () -> ApiResponse<T>): ApiOutcome<T> {
    return try {
        val resp = block()
        // A successful response with null data is reported as Err, not Ok.
        if (resp.success && resp.data != null) ApiOutcome.Ok(resp.data)
        else {
            val err = resp.error
            ApiOutcome.Err(err?.code ?: "UNKNOWN", err?.message ?: "خطای نامشخص", err?.code)
        }
    } catch (e: HttpException) {
        var code: String? = null
        var msg: String? = null
        try {
            // An error body can be read only once. Parse failures are ignored, and the message
            // falls back to the generic text with the status code.
            val errBody = e.response()?.errorBody()?.string()
            errBody?.let {
                val bodyError = ServiceLocator.json.parseToJsonElement(it).jsonObject["error"]?.jsonObject
                msg = bodyError?.get("message")?.jsonPrimitive?.contentOrNull
                code = bodyError?.get("code")?.jsonPrimitive?.contentOrNull
            }
        } catch (_: Exception) {
        }
        // A 401 with an active session means the session is no longer valid:
        // clear the local session and notify the user to log in again.
        if (e.code() == 401 && Session.hasSession()) {
            Session.clear()
            Session.notifyExpired(msg)
        }
        ApiOutcome.Err(
            code = "HTTP_${e.code()}",
            message = msg ?: "خطا در ارتباط با سرور (${e.code()})",
            apiCode = code,
        )
    } catch (e: Exception) {
        // Any other exception, such as an IO or serialization error, becomes Fail rather than Err.
        ApiOutcome.Fail(e)
    }
}
