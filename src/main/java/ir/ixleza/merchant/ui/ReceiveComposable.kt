/*
 * Feeds ReceiveScreen the current dashboard, wallet, highlighted reference and refresh counter
 * from shared state, and turns its callbacks into route strings that are passed to go. All four
 * states are read on each composition, so a change to any of them redraws the screen.
 */
package ir.ixleza.merchant.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.WalletInfo
import ir.ixleza.merchant.ui.screens.ReceiveScreen

/** Receive screen — links to transaction detail, receipt scanner, poster studio and pay. */
internal class ReceiveComposable(
    private val nav: NavHostController,
    private val dash: MutableState<DashboardData?>,
    private val wallet: MutableState<WalletInfo?>,
    private val pulseRef: MutableState<String?>,
    private val refreshTick: MutableState<Int>,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ReceiveScreen(
            dash = dash.value,
            info = wallet.value,
            pulseRef = pulseRef.value,
            refreshKey = refreshTick.value,
            onTxn = { ref -> go(nav, "txn/${Uri.encode(ref)}") },
            onScanReceipt = { go(nav, "scan-receipt") },
            onOpenPosterStudio = { go(nav, "poster-studio") },
            onPayMerchant = { code -> go(nav, "pay?destination=${Uri.encode(code)}") },
        )
    }
}
