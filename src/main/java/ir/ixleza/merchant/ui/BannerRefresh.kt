package ir.ixleza.merchant.ui

import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.NotificationItem
import kotlinx.coroutines.CoroutineScope

// Reloads the notification banner into the given state.
suspend fun CoroutineScope.runBannerRefresh(banner: MutableState<NotificationItem?>) {
    // The receiver scope is not used here; refreshBanner is called directly.
    MainScaffold.refreshBanner(banner)
}
