/*
 * Shows TransactionsScreen keyed by the shared refresh counter and opened on the highlighted
 * reference, and sends taps on a transaction to its detail route through go.
 */
package ir.ixleza.merchant.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.merchant.ui.screens.TransactionsScreen

/** Transactions list; tapping an entry opens its detail route. */
internal class TransactionsComposable(
    private val nav: NavHostController,
    private val refreshTick: MutableState<Int>,
    private val pulseRef: MutableState<String?>,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        TransactionsScreen(
            refreshKey = refreshTick.value,
            initialTxnId = pulseRef.value,
            onTxn = { ref -> go(nav, "txn/${Uri.encode(ref)}") },
        )
    }
}
