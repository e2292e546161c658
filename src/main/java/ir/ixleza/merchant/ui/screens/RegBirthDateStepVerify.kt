/*
 * Sends the birth-date identity check for a phone under a temporary token and turns the outcome
 * into screen state through the loading and error holders. On success it calls onVerified, and on
 * a 401 or 403 it shows a toast and calls onRestart. It suspends, so it must run in a coroutine.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.IdentityNames
import ir.ixleza.merchant.data.callApi

internal suspend fun regBirthDateStepVerify(
    phone: String,
    bd: String,
    tempToken: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    ctx: Context,
    onVerified: (String, IdentityNames) -> Unit,
    onRestart: () -> Unit,
) {
    loading.value =
        true
    // Clearing before the call keeps a stale message from showing while the retry is in flight.
    error.value =
        null
    when (
        val r =
            callApi {
                regBirthDateStepVerifyRequest(phone, bd, tempToken)
            }
    ) {
        is ApiOutcome.Ok -> {
            loading.value =
                false
            // A missing identity becomes a default IdentityNames, so onVerified never receives
            // null.
            onVerified(r.data.tempToken, r.data.identity ?: IdentityNames())
        }

        is ApiOutcome.Err -> {
            loading.value =
                false
            when {
                // Codes are matched by prefix. Only 401 and 403 send the user back to the start,
                // and any other server error stays on this step as an inline message.
                r.code.startsWith("HTTP_401") -> {
                    Toast.makeText(ctx, "نشست منقضی شده — از ابتدا شروع کنید", Toast.LENGTH_LONG).show()
                    onRestart()
                }

                r.code.startsWith("HTTP_403") -> {
                    Toast.makeText(ctx, r.message, Toast.LENGTH_LONG).show()
                    onRestart()
                }

                else ->
                    error.value =
                        r.message
            }
        }

        is ApiOutcome.Fail -> {
            loading.value =
                false
            // A Fail outcome gets a fixed local message instead of a server one.
            error.value =
                "ارتباط با سرور برقرار نشد — دوباره تلاش کنید"
        }
    }
}
