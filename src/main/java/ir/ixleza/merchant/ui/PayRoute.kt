/*
 * Hosts the pay screen in navigation, sharing the wallet, loading and dashboard state that the
 * caller holds.
 */
package ir.ixleza.merchant.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.WalletInfo
import ir.ixleza.merchant.ui.screens.PayScreen

import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns the three MutableState holders. This route reads the wallet and passes all
 * three, with the scope, to refresh.
 */
internal class PayRoute(
    private val scope: CoroutineScope,
    private val nav: NavHostController,
    private val wallet: MutableState<WalletInfo?>,
    private val loading: MutableState<Boolean>,
    private val dash: MutableState<DashboardData?>
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing destination argument becomes an empty string, so opening pay directly starts
        // with no prefilled target.
        PayScreen(
            balance = wallet.value?.balance,
            initialDestination = entry.arguments?.getString("destination") ?: "",
            onTransfer = remember(scope, nav) {
                { reference ->
                    refresh(scope, loading, dash, wallet)
                    // refresh is called before the transaction route is built, and encoding keeps
                    // a slash in the reference from splitting the path.
                    go(nav, "txn/${Uri.encode(reference)}")
                }
            },
            onBack = remember(nav) { { nav.popBackStack() } },
            onScan = remember(nav) { { go(nav, "scan") } },
        )
    }
}
