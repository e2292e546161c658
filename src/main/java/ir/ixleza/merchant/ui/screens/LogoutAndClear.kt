/*
 * Logs the merchant out step by step: it raises the loggingOut flag, removes the push device,
 * revokes the refresh token, clears local session and phone, stops the status service, then calls
 * onLoggedOut.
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

/** خروج نشست. */
suspend fun logoutAndClear(ctx: Context, onLoggedOut: () -> Unit, loggingOut: MutableState<Boolean>) {
    loggingOut.value = true
    Fcm.deleteDevice()
    // The token is read before Session.clear(), which would otherwise leave nothing to revoke.
    val rt = Session.currentRefresh()
    if (rt != null) callApi { ServiceLocator.api.logout(LogoutBody(rt)) } // بهترینِ تلاش
    Session.clear()
    Prefs.lastPhone = null
    MerchantStatusService.stop(ctx)
    onLoggedOut()
}
