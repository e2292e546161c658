/*
 * Shows SettleScreen with the current dashboard and gives it a callback that calls refresh with
 * the shared coroutine scope, loading flag, dashboard and wallet states.
 */
package ir.ixleza.merchant.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.WalletInfo
import ir.ixleza.merchant.ui.screens.SettleScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Settle screen; its refresh callback reloads dashboard and wallet state.
 */
internal class SettleComposable(
    private val scope: CoroutineScope,
    private val dash: MutableState<DashboardData?>,
    private val loading: MutableState<Boolean>,
    private val wallet: MutableState<WalletInfo?>,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The lambda is rebuilt on each composition, but refresh runs only when SettleScreen
        // invokes it.
        SettleScreen(dash.value, { refresh(scope, loading, dash, wallet) })
    }
}
