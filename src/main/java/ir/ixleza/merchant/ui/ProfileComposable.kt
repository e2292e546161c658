/*
 * Passes the current dashboard, wallet and user values to ProfileScreen, along with a callback
 * that navigates to the statement and the lock and logout actions supplied by the caller.
 */
package ir.ixleza.merchant.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.MeUser
import ir.ixleza.merchant.data.WalletInfo
import ir.ixleza.merchant.ui.screens.ProfileScreen

/**
 * Profile screen, with a link to the statement and the lock / logout actions.
 */
internal class ProfileComposable(
    private val nav: NavHostController,
    private val onLock: () -> Unit,
    private val onLogout: () -> Unit,
    private val dash: MutableState<DashboardData?>,
    private val wallet: MutableState<WalletInfo?>,
    private val me: MutableState<MeUser?>,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // These arguments are positional, so their order must match ProfileScreen's parameters.
        // The statement lambda calls go with the route "statement" only when it is invoked.
        ProfileScreen(
            dash.value, wallet.value, me.value,
            { go(nav, "statement") },
            onLock, onLogout,
        )
    }
}
