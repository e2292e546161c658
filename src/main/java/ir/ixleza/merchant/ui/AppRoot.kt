package ir.ixleza.merchant.ui

import androidx.compose.runtime.Composable
import ir.ixleza.merchant.ui.screens.LoginScreen

/** MainActivity's content. */
@Composable
fun AppRoot() {
    LoginScreen(onLoggedIn = {})
}
