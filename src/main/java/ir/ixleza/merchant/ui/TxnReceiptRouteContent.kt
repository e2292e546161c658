/*
 * Shows the receipt destination: it reads the "ref" navigation argument and passes it to the
 * receipt screen, whose close action pops the back stack.
 */
package ir.ixleza.merchant.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.merchant.ui.screens.TxnReceiptScreen

internal class TxnReceiptRouteContent(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or key yields "" rather than null.
        val ref = backStackEntry.arguments?.getString("ref").orEmpty()
        TxnReceiptScreen(ref = ref, onClose = { nav.popBackStack() })
    }
}
