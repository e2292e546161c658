/*
 * Runs national-code verification through callApi and maps its three outcomes onto UI state.
 * Success passes the server's new temporary token to onVerified. A 401 or 403 shows a toast and
 * restarts the flow. Other errors show the server message inline, and a connection failure sets a
 * retry message. Every branch resets loading.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.callApi

internal suspend fun verifyNationalId(
    onVerified: (String) -> Unit,
    ctx: Context,
    onRestart: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    phone: String,
    tempToken: String,
    nc: MutableState<String>
) {
    // Clears the previous error before the request, so an old message does not stay visible while
    // loading.
    loading.value = true; error.value = null
    val out = callApi {
        requestNationalIdVerify(phone, tempToken, nc)
    }
    when (out) {
        is ApiOutcome.Ok -> { loading.value = false; onVerified(out.data.tempToken) }
        is ApiOutcome.Err -> {
            loading.value = false
            when {
                out.code.startsWith("HTTP_401") -> {
                    Toast.makeText(ctx, "نشست منقضی شده — از ابتدا شروع کنید", Toast.LENGTH_LONG).show()
                    onRestart()
                }
                // Unlike the 401 case, this shows the server's own message before restarting.
                out.code.startsWith("HTTP_403") -> {
                    Toast.makeText(ctx, out.message, Toast.LENGTH_LONG).show()
                    onRestart()
                }
                else -> {
                    error.value = out.message
                    // keep the entered code on HTTP_502, otherwise clear it for re-entry
                    if (!out.code.startsWith("HTTP_502")) nc.value = ""
                }
            }
        }
        is ApiOutcome.Fail -> { loading.value = false; error.value = "ارتباط با سرور برقرار نشد — دوباره تلاش کنید" }
    }
}
