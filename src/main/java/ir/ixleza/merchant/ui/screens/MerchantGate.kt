package ir.ixleza.merchant.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.ApplicationStatusData
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.components.LoadingBox
import ir.ixleza.merchant.ui.fetchApplicationStatus

private const val CONTINUE_LATER = "continue_later"

/**
 * «بعداً ادامه می‌دهم»: انتخاب کاربر برای همین شماره، فقط برای همین اجرای برنامه (در Intent همین
 * Activity) نگه داشته می‌شود تا ریشه به صفحهٔ اصلی برود؛ شروع بعدی دوباره ادامهٔ ثبت‌نام را پیشنهاد می‌کند.
 */
internal fun noteContinueLater(ctx: Context) {
    (ctx as? Activity)?.intent?.putExtra(CONTINUE_LATER, Prefs.lastPhone)
}

internal fun continueLaterNoted(ctx: Context): Boolean =
    Prefs.lastPhone != null && (ctx as? Activity)?.intent?.getStringExtra(CONTINUE_LATER) == Prefs.lastPhone

/**
 * پس از ورود: درخواست پذیرندگیِ در حال بررسی یا برگشتی → MerchantStatusScreen؛ حسابی بی درخواست →
 * ContinueRegistrationScreen (و از آن MerchantRegisterFlow)، مگر «بعداً ادامه می‌دهم» زده باشد؛
 * پذیرندهٔ فعال، یا وقتی وضعیت خوانده نشد → [onMain]. [onLogout] دکمهٔ «خروج از حساب» صفحهٔ وضعیت است.
 */
@Composable
fun MerchantGate(onLogout: () -> Unit, onMain: @Composable () -> Unit) {
    val ctx = LocalContext.current
    var status by remember { mutableStateOf<ApplicationStatusData?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var later by remember { mutableStateOf(continueLaterNoted(ctx)) }
    var registering by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(reload) {
        status = (callApi { fetchApplicationStatus() } as? ApiOutcome.Ok)?.data
        loaded = true
    }
    val st = status
    when {
        !loaded -> LoadingBox(Modifier.fillMaxSize())
        st == null || st.status == "ACTIVE" -> onMain()
        st.exists -> MerchantStatusScreen(onRefreshed = { status = it }, onClose = onLogout)
        st.role != "USER" || later -> onMain()
        registering -> MerchantRegisterFlow(onDone = { registering = false; loaded = false; reload++ }, onBack = { registering = false }, continuing = true)
        else -> ContinueRegistrationScreen(onContinue = { registering = true }, onFinished = { later = true })
    }
}
