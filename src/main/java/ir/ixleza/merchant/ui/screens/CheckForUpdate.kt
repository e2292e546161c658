/*
 * Runs one update check: it raises updateChecking around the fetch and then takes one of three
 * outcomes. A null release shows a connection-error toast, a higher versionCode publishes the
 * release through gateRel, and anything else toasts that the app is current.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.AppReleaseData
import ir.ixleza.merchant.data.AppUpdate

/** Check for update. */
internal suspend fun checkForUpdate(ctx: Context, updateChecking: MutableState<Boolean>, appCode: MutableState<Int>, gateRel: MutableState<AppReleaseData?>) {
    updateChecking.value = true
    val rel = AppUpdate.fetchLatestRelease()
    updateChecking.value = false
    if (rel == null) {
        Toast.makeText(
            ctx, "بررسی به‌روزرسانی ناموفق بود — اینترنت خود را چک کنید",
            Toast.LENGTH_SHORT,
        ).show()
    } else if (appCode.value < rel.versionCode) {
        gateRel.value = rel
    } else {
        Toast.makeText(
            ctx,
            "شما آخرین نسخهٔ پذیرنده کیف پول الکترونیکی آرتینا را دارید ✓",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
