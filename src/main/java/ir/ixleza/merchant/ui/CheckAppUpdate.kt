package ir.ixleza.merchant.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.AppReleaseData
import ir.ixleza.merchant.data.AppUpdate

// اگر به‌روزرسانی اجباری وجود داشته باشد، آن را در gate قرار می‌دهد
suspend fun checkAppUpdate(ctx: Context, gate: MutableState<AppReleaseData?>) {
    // A null result leaves gate untouched, so an earlier value is never cleared here.
    AppUpdate.checkForForceUpdate(ctx, false)?.let {
        gate.value = it
    }
}
