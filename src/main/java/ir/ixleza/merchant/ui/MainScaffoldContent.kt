/*
 * Renders the home destination: an optional announcement banner above the home screen, plus a
 * back-press dialog for leaving the app. All data comes from MutableState holders passed to the
 * constructor, so reading their values inside the composable makes this content recompose whenever
 * the caller updates them. Home-screen actions go through go with fixed route strings, and a
 * transaction ref is URI-encoded into the "txn/" route.
 */
package ir.ixleza.merchant.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.MeUser
import ir.ixleza.merchant.data.MerchantStatusService
import ir.ixleza.merchant.data.NotificationItem
import ir.ixleza.merchant.data.WalletInfo
import ir.ixleza.merchant.ui.components.HomeAnnouncementBanner
import ir.ixleza.merchant.ui.screens.HomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

/**
 * Holds no state of its own. Each field is shared with whoever builds it, so writes here, such as
 * clearing the banner or setting overlayShow, are seen by every other reader of those states.
 */
internal class MainScaffoldContent(
    private val ctx: Context,
    private val mainHandler: Handler,
    private val banner: MutableState<NotificationItem?>,
    private val scope: CoroutineScope,
    private val overlayShow: MutableState<NotificationItem?>,
    private val nav: NavHostController,
    private val dash: MutableState<DashboardData?>,
    private val wallet: MutableState<WalletInfo?>,
    private val me: MutableState<MeUser?>,
    private val loading: MutableState<Boolean>,
    private val pulseRef: MutableState<String?>,
    private val refreshTick: MutableState<Int>,
    private val socketCards: MutableState<Map<String, String>>,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The flag is remembered only for this entry's composition and starts false again when the
        // destination is recomposed from scratch.
        var showExitDialog by remember { mutableStateOf(false) }

        // While this destination is shown, system back never pops the stack; it only opens the
        // exit dialog.
        BackHandler {
            showExitDialog = true
        }
        if (showExitDialog) {
            // The exit order on confirm is: notify the status service, finish the task's
            // activities, then kill the process 250 ms later on the main handler. If ctx is not an
            // Activity, the finish is skipped and only the delayed kill ends the app.
            ExitAppDialog(
                onDismiss = { showExitDialog = false },
                onConfirm = {
                    showExitDialog = false
                    MerchantStatusService.exitApp(ctx)
                    (ctx as? Activity)?.finishAffinity()
                    mainHandler.postDelayed({ exitProcess(0) }, 250L)
                },
            )
        }

        Column(Modifier.fillMaxSize()) {
            // A null cleanBody shows an empty body. Dismiss marks the item read and clears the
            // banner state inside a coroutine on scope.
            banner.value?.let { item ->
                HomeAnnouncementBanner(
                    title = item.title,
                    body = item.cleanBody ?: "",
                    thumbUrl = item.image,
                    onClick = { overlayShow.value = item },
                    onDismiss = {
                        // علامت‌گذاری به‌عنوان خوانده‌شده و بستن بنر
                        markAnnouncementRead(scope, item)
                        scope.launch { banner.value = null }
                    },
                )
            }

            // weight(1f) gives the home screen all the height the banner leaves.
            Box(Modifier.weight(1f)) {
                // Encoding keeps a ref as one path segment, so "a/b" becomes "a%2Fb".
                HomeScreen(
                    dash = dash.value, info = wallet.value, user = me.value,
                    loading = loading.value, pulseRef = pulseRef.value,
                    refreshKey = refreshTick.value,
                    onReceive = { go(nav, "receive") },
                    onPay = { go(nav, "pay") },
                    onSettle = { go(nav, "settle") },
                    onAllTxns = { go(nav, "transactions") },
                    onTxn = { ref ->
                        go(nav, "txn/${Uri.encode(ref)}")
                    },
                    payerCards = socketCards.value,
                )
            }
        }
    }
}
