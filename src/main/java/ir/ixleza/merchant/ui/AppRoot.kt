package ir.ixleza.merchant.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ir.ixleza.merchant.data.AppReleaseData
import ir.ixleza.merchant.data.Fcm
import ir.ixleza.merchant.data.MerchantStatusService
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.Session
import ir.ixleza.merchant.ui.screens.LockScreen
import ir.ixleza.merchant.ui.screens.LoginScreen
import ir.ixleza.merchant.ui.screens.MerchantGate
import ir.ixleza.merchant.ui.screens.MerchantRegisterFlow
import ir.ixleza.merchant.ui.screens.UpdateGateScreen
import ir.ixleza.merchant.ui.screens.logoutAndClear
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * MainActivity's content: the forced-update gate, then login (no session), the lock screen (a
 * kept session), and the main scaffold once logged in.
 */
@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    val gate = remember { mutableStateOf<AppReleaseData?>(null) }
    val loggedIn = remember { mutableStateOf(Session.hasSession()) }
    var locked by remember { mutableStateOf(Session.hasSession() && Prefs.lastPhone != null) }
    var registering by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val loggingOut = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { checkAppUpdate(ctx, gate) }
    // Expiry is emitted on a network thread; the collector shows a toast, so it runs on the main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.Main) { Session.expired.collect(LogoutCollector(ctx, loggedIn)) } }
    LaunchedEffect(loggedIn.value, locked) {
        if (loggedIn.value && !locked) {
            MerchantStatusService.start(ctx)
            Fcm.fetchTokenOnce()
            Fcm.subscribeAll()
            Fcm.registerDevice()
        }
    }

    gate.value?.let { UpdateGateScreen(it); return }
    when {
        registering -> {
            // The flow keeps the session it opened when the PIN was set.
            val leave = { registering = false; locked = false; loggedIn.value = Session.hasSession() }
            MerchantRegisterFlow(onDone = leave, onBack = leave)
        }
        !loggedIn.value -> LoginScreen(onLoggedIn = { locked = false; loggedIn.value = true }, onRegister = { registering = true })
        locked -> LockScreen(onUnlock = { locked = false })
        // The status screen's logout is the profile's: the server session, the push token and the status service end too.
        else -> MerchantGate(onLogout = { if (!loggingOut.value) scope.launch { logoutAndClear(ctx, { loggedIn.value = false; loggingOut.value = false }, loggingOut) } }) {
            CorePermissionsPrompt()
            MainScaffold.Content(
                onLock = { locked = true },
                onLogout = { loggedIn.value = false },
            )
        }
    }
}

/** Asks once for the permissions the app's jobs use: notifications and the camera. */
@Composable
private fun CorePermissionsPrompt() {
    val ctx = LocalContext.current
    var show by remember { mutableStateOf(!Prefs.corePermsAsked) }
    // The status service's start at login waits for the notification permission: granted, it starts now.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.POST_NOTIFICATIONS] == true) MerchantStatusService.start(ctx)
    }
    if (!show) return
    val done = { Prefs.corePermsAsked = true; Prefs.notifPermAsked = true; show = false }
    AlertDialog(
        onDismissRequest = done,
        title = { Text("دسترسی\u200cها") },
        text = { Text("برای اعلان واریزها و اسکن کد QR، اجازهٔ اعلان و دوربین را بدهید.") },
        confirmButton = {
            Button(onClick = {
                done()
                val perms = listOf(Manifest.permission.CAMERA) +
                    if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
                launcher.launch(perms.toTypedArray())
            }) { Text("اجازه می\u200cدهم") }
        },
        dismissButton = { TextButton(onClick = done, modifier = Modifier.fillMaxWidth(), content = AppRootSlots.laterButtonLabel) },
    )
}
