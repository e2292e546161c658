package ir.ixleza.merchant.ui

import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.NotificationItem

// Reloads the notification banner into the given state.
suspend fun runBannerRefresh(banner: MutableState<NotificationItem?>) {
    MainScaffold.refreshBanner(banner)
}
