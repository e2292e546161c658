/*
 * Logs the merchant out by removing the push device, revoking the refresh token on the server when
 * one exists, wiping local session data and stopping the status service before handing control
 * back.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixleza.merchant.data.Fcm
import ir.ixleza.merchant.data.LogoutBody
import ir.ixleza.merchant.data.MerchantStatusService
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.Session
import ir.ixleza.merchant.data.callApi

/** Tell the backend (best-effort), then always drop the local session. */
private suspend fun profileLogout(
    context: Context,
    onLogout: () -> Unit,
    loggingOut: MutableState<Boolean>,
) {
    loggingOut.value = true
    Fcm.deleteDevice()
    // With no stored refresh token, the backend logout call is skipped.
    Session.currentRefresh()?.let {
        callApi { ServiceLocator.api.logout(LogoutBody(it)) }
    }
    Session.clear()
    Prefs.lastPhone = null
    MerchantStatusService.stop(context)
    onLogout()
}
