/*
 * Hosts the scan screen in navigation: a scanned code opens the pay route, and the manual option
 * opens manual-code.
 */
package ir.ixleza.merchant.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ir.ixleza.merchant.ui.screens.ScanScreen

internal class ScanRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Scanned codes are encoded so query characters survive, and each lambda is remembered per
        // nav controller.
        ScanScreen(
            onCode = remember(nav) { { code -> go(nav, "pay?destination=${Uri.encode(code)}") } },
            onManual = remember(nav) { { go(nav, "manual-code") } },
        )
    }
}
