package ir.ixleza.merchant.ui.screens

import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.callApi

// بررسیِ وجودِ شماره پیش از رفتن به مرحلهٔ بعد؛ اگر حساب داشته باشد خطا نمایش داده می‌شود.
suspend fun checkPhoneExists(
    normPhone: String,
    onNext: (String) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Every outcome below resets loading; Err shows the server's own message, Fail a fixed
    // connection message.
    loading.value = true; error.value = null
    when (val r = callApi { requestAuthCheck(normPhone) }) {
        is ApiOutcome.Ok -> {
            loading.value = false
            // onNext runs only for a number without an account; an existing one stops here.
            if (r.data.exists) {
                // شمارهٔ ثبت‌شده → کاربر به صفحهٔ ورود راهنمایی می‌شود.
                error.value = "این شماره قبلاً در کارنیلا حساب دارد. برای تکمیل ثبت‌نام پذیرندگی، از صفحهٔ ورود با همین شماره وارد شوید — سپس دکمهٔ «ادامه ثبت‌نام» را می‌بینید."
            } else onNext(normPhone)
        }
        is ApiOutcome.Err -> { loading.value = false; error.value = r.message }
        is ApiOutcome.Fail -> { loading.value = false; error.value = "ارتباط با سرور برقرار نشد" }
    }
}
