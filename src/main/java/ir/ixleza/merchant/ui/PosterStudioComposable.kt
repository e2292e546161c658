/*
 * Maps the shared dashboard state onto PosterStudioScreen arguments, reading it on each
 * composition so a new dashboard value redraws the poster. Blank or missing merchant fields become
 * empty strings, except account number and category, which stay null.
 */
package ir.ixleza.merchant.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.ui.components.payloadFor
import ir.ixleza.merchant.ui.screens.PosterStudioScreen

/** Poster Studio screen, fed from the dashboard's merchant data.
 *  Blank merchant code or account number are treated as missing. */
internal class PosterStudioComposable(
    private val nav: NavHostController,
    private val dash: MutableState<DashboardData?>,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val data = dash.value
        val merchant = data?.merchant
        // Example: a merchant code of "  " gives merchantCode "" and qrPayload "" without calling
        // payloadFor, and a null dashboard gives the same result.
        PosterStudioScreen(
            storeName = merchant?.storeName.orEmpty(),
            merchantCode = merchant?.merchantCode?.takeIf { it.isNotBlank() }.orEmpty(),
            accountNumber = merchant?.accountNumberPretty?.takeIf { it.isNotBlank() },
            category = merchant?.category,
            qrPayload = merchant?.merchantCode?.takeIf { it.isNotBlank() }?.let { payloadFor(it) }.orEmpty(),
            onClose = { nav.popBackStack() },
        )
    }
}
