package ir.ixleza.merchant.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.MerchantStatusService
import kotlinx.coroutines.flow.FlowCollector

// با دریافت پیام خروج: وضعیت ورود را false می‌کند، سرویس وضعیت را متوقف و پیام را نمایش می‌دهد
internal class LogoutCollector(
    private val ctx: Context,
    private val loggedIn: MutableState<Boolean>,
) : FlowCollector<String> {
    /**
     * Clears the logged-in state before stopping the status service; the emitted string itself
     * becomes the toast text.
     */
    override suspend fun emit(value: String) {
        loggedIn.value = false
        MerchantStatusService.stop(ctx)
        Toast.makeText(ctx, value, Toast.LENGTH_LONG).show()
    }
}
