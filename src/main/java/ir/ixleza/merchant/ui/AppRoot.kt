package ir.ixleza.merchant.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ir.ixleza.merchant.data.Session
import ir.ixleza.merchant.ui.screens.LoginScreen
import ir.ixleza.merchant.ui.screens.MerchantGate
import ir.ixleza.merchant.ui.screens.MerchantRegisterFlow

/**
 * MainActivity's content: login (its register link opens the registration flow), then the
 * merchant gate (application status, continue registration) in front of the main screens.
 */
@Composable
fun AppRoot() {
    var loggedIn by remember { mutableStateOf(Session.hasSession()) }
    var registering by remember { mutableStateOf(false) }
    when {
        registering -> MerchantRegisterFlow(onDone = { registering = false; loggedIn = Session.hasSession() },
            onBack = { registering = false; loggedIn = Session.hasSession() })
        !loggedIn -> LoginScreen(onLoggedIn = { loggedIn = true }, onRegister = { registering = true })
        else -> MerchantGate(onLogout = { Session.clear(); loggedIn = false }) { Text("MAIN") }
    }
}
