/*
 * Hosts ScanReceiptScreen without any shared state. Its back action pops the navigation stack,
 * which returns to the destination beneath the scanner.
 */
package ir.ixleza.merchant.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.merchant.ui.screens.ScanReceiptScreen

/** Receipt scanner screen; back pops the navigation stack. */
internal class ScanReceiptComposable(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ScanReceiptScreen(onBack = { nav.popBackStack() })
    }
}
