/*
 * Hosts the signed-in screens. Content keeps the shared state (dashboard, wallet, user, loading
 * flag, payment popup, announcement banner and pulse counters) in remembered MutableStates. It
 * passes the same state objects to every route and to the payment collector, so a change made
 * anywhere shows everywhere. On first composition it loads dashboard, wallet, user and banner.
 * Incoming payments fill the popup and counters and trigger another refresh. The live channel
 * follows the process lifecycle. The top bar shows only on home, the bottom bar on home and
 * profile, and the payment popup and announcement dialog are drawn above the Scaffold.
 */
package ir.ixleza.merchant.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.Fcm
import ir.ixleza.merchant.data.LiveStore
import ir.ixleza.merchant.data.MeUser
import ir.ixleza.merchant.data.NotificationItem
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.Realtime
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.WalletInfo
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.components.PaymentDocByRef
import ir.ixleza.merchant.ui.components.PaymentPopup
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Route names shared by the NavHost, the bottom bar and the bar visibility checks. A route string
 * that differs from these hides the bars.
 */
const val HOME = "home"
const val PROFILE = "profile"

/** Opens [route] once on top of the current destination. */
fun go(nav: NavHostController, route: String) {
    // With launchSingleTop, tapping profile while it is already on top does not push a second
    // copy.
    nav.navigate(route) { launchSingleTop = true }
}

/** Reloads the dashboard and the wallet into the shared state. */
fun refresh(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    dash: MutableState<DashboardData?>,
    wallet: MutableState<WalletInfo?>,
) {
    // The coroutine is launched rather than awaited, so callers continue before data arrives. The
    // two calls run one after the other inside it.
    scope.launch {
        // The flag covers both calls. Only a non-Ok outcome is skipped, keeping the earlier value,
        // so a failed reload never clears what is shown.
        loading.value = true
        (callApi { dashboardRequest() } as? ApiOutcome.Ok)?.let { dash.value = it.data }
        (callApi { walletRequest() } as? ApiOutcome.Ok)?.let {
            // A balance that isn't a whole number reaches LiveStore as null.
            wallet.value = it.data
            LiveStore.set(it.data.balance.toLongOrNull())
        }
        loading.value = false
    }
}

/** Marks an announcement read on the server. */
fun markAnnouncementRead(scope: CoroutineScope, item: NotificationItem) {
    // Fire-and-forget: the outcome is not checked, and the local banner is cleared by the caller
    // independently.
    scope.launch { callApi { notificationReadItemRequest(item) } }
}

/**
 * A confirmation dialog with no logic of its own. Tapping outside or the stay button both call
 * onDismiss; only the exit button calls onConfirm.
 */
@Composable
fun ExitAppDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("خروج از برنامه", fontWeight = FontWeight.Bold) },
        text = { Text("با خروج، اعلان وضعیت فروشگاه هم بسته می\u200cشود. خارج می\u200cشوید؟") },
        confirmButton = { Button(onClick = onConfirm, content = AppRootSlots.exitButtonLabel) },
        dismissButton = { OutlinedButton(onClick = onDismiss, content = AppRootSlots.stayButtonLabel) },
    )
}

/** The logged-in part of the app: home, profile and the routes opened from them. */
object MainScaffold {

    /** A payment arrived (Realtime or a push in the foreground): popup, pulse, voice, refresh. */
    fun handlePaymentReceived(
        ctx: Context,
        scope: CoroutineScope,
        popup: MutableState<PaymentPopupData?>,
        pulseRef: MutableState<String?>,
        refreshTick: MutableState<Int>,
        bellPulse: MutableState<Int>,
        socketCards: MutableState<Map<String, String>>,
        loading: MutableState<Boolean>,
        dash: MutableState<DashboardData?>,
        wallet: MutableState<WalletInfo?>,
        payload: JsonObject,
    ) {
        // Each field is optional. Amount becomes null when missing or not an integer string; for
        // example, "125000.5" gives null.
        val amount = payload["amount"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        val card = payload["payerCard"]?.jsonPrimitive?.contentOrNull
        val ref = payload["reference"]?.jsonPrimitive?.contentOrNull
        // The popup is stamped with the device's current time, not a time from the payload. A new
        // payment replaces any popup still open.
        popup.value = PaymentPopupData(amount, card, ref, Instant.now().toString())
        pulseRef.value = ref
        // Cards are remembered per reference only when both are present. A repeated reference
        // overwrites its card.
        if (ref != null && card != null) socketCards.value = socketCards.value + (ref to card)
        // The bell scales to 1.2 when this counter is odd and back to 1 when it is even. So each
        // payment flips its size: the first gives 1 → 1.2, the second 1.2 → 1.
        bellPulse.value++
        refreshTick.value++
        if (Prefs.voice && amount != null && amount > 0L) TtsSpeaker.announce(ctx, amount / 10, "deposit") {}
        // Runs on every payment even when loading is already true, so two reloads can overlap.
        refresh(scope, loading, dash, wallet)
    }

    /** Loads the newest unread announcement into [banner], or clears it. */
    suspend fun refreshBanner(banner: MutableState<NotificationItem?>) {
        // Runs in the caller's coroutine and suspends until the call ends. A failed call leaves
        // the banner as it was.
        val out = callApi { ServiceLocator.api.notifications() }
        if (out is ApiOutcome.Ok) {
            // createdAt strings are compared as text, which follows time order only for timestamps
            // in the same format. A missing date counts as empty and loses. With no unread
            // broadcast, the banner is set to null.
            banner.value = out.data.notifications
                .filter { !it.isRead && it.type == "ADMIN_BROADCAST" }
                .maxByOrNull { it.createdAt.orEmpty() }
        }
    }

    /**
     * All state lives in this composable's remembers, so it is lost when Content leaves
     * composition and starts empty again. Screens receive the holders, not copies.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content(onLock: () -> Unit, onLogout: () -> Unit) {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        val nav = rememberNavController()
        // One Handler on the main looper, shared by the payment collector and the home content.
        val mainHandler = remember { Handler(Looper.getMainLooper()) }
        val dash = remember { mutableStateOf<DashboardData?>(null) }
        val wallet = remember { mutableStateOf<WalletInfo?>(null) }
        val me = remember { mutableStateOf<MeUser?>(null) }
        val loading = remember { mutableStateOf(false) }
        val pulseRef = remember { mutableStateOf<String?>(null) }
        val refreshTick = remember { mutableStateOf(0) }
        val bellPulse = remember { mutableStateOf(0) }
        val socketCards = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
        val popup = remember { mutableStateOf<PaymentPopupData?>(null) }
        val banner = remember { mutableStateOf<NotificationItem?>(null) }
        val overlayShow = remember { mutableStateOf<NotificationItem?>(null) }

        // Keyed on Unit, so it runs once per entry into composition. refresh only launches, so
        // fetching the user starts without waiting for dashboard and wallet.
        LaunchedEffect(Unit) {
            refresh(scope, loading, dash, wallet)
            (callApi { fetchMe() } as? ApiOutcome.Ok)?.let { me.value = it.data.user }
            runBannerRefresh(banner)
        }
        // Collection lasts as long as Content is composed and is cancelled with this effect.
        LaunchedEffect(Unit) {
            Fcm.payments.collect(
                PaymentCollector(mainHandler, ctx, scope, popup, pulseRef, refreshTick, bellPulse, socketCards, loading, dash, wallet)
            )
        }
        // The live channel is open while the app is in the foreground.
        DisposableEffect(Unit) {
            // The observer is registered on the process lifecycle, not this screen's. The channel
            // therefore closes only when the whole app goes to the background.
            val obs = LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_START) Realtime.start()
                if (e == Lifecycle.Event.ON_STOP) Realtime.stop()
            }
            // A newly added observer is brought up to the current state. If the app is already
            // started, it gets ON_START at once, and Realtime.start runs immediately.
            ProcessLifecycleOwner.get().lifecycle.addObserver(obs)
            val observer = LifecycleObserverDisposable(obs)
            val realtime = RealtimeDisposer()
            // Both disposers run when Content leaves composition.
            onDispose { observer.dispose(); realtime.dispose() }
        }

        // Reading the back-stack entry as state recomposes the bars on every navigation. Route is
        // null before the graph is set.
        val current by nav.currentBackStackEntryAsState()
        val route = current?.destination?.route
        Scaffold(
            topBar = {
                if (route == HOME) CenterAlignedTopAppBar(
                    title = { Text(dash.value?.merchant?.storeName.orEmpty(), fontWeight = FontWeight.Bold) },
                    actions = {
                        val bellScale by animateFloatAsState(if (bellPulse.value % 2 == 1) 1.2f else 1f, label = "bell")
                        IconButton(onClick = { overlayShow.value = banner.value }, modifier = Modifier.scale(bellScale)) {
                            // The badge count comes from the last dashboard load. When the count
                            // is zero or the dashboard is missing, the badge is hidden.
                            val unread = dash.value?.unreadNotifications ?: 0
                            BadgedBox(
                                badge = { if (unread > 0) Badge { Text(Fmt.fa(unread)) } },
                                content = AppRootSlots.notificationsIcon,
                            )
                        }
                    },
                )
            },
            bottomBar = {
                if (route == HOME || route == PROFILE) NavigationBar {
                    // Pops back to the existing home entry instead of pushing a new one. Anything
                    // above home is removed.
                    NavigationBarItem(
                        selected = route == HOME, onClick = { nav.popBackStack(HOME, false) },
                        icon = { Icon(Icons.Filled.Home, null) }, label = { Text("خانه") },
                    )
                    // Profile is pushed on top of home, so back returns to home.
                    NavigationBarItem(
                        selected = route == PROFILE, onClick = { go(nav, PROFILE) },
                        icon = { Icon(Icons.Filled.Person, null) }, label = { Text("پروفایل") },
                    )
                }
            },
        ) { pad ->
            Box(Modifier.padding(pad).fillMaxSize()) {
                // Home is the start destination and the bottom of the stack. Destinations are
                // matched by these exact strings, including the argument patterns.
                NavHost(nav, startDestination = HOME) {
                    composable(HOME) {
                        MainScaffoldContent(
                            ctx, mainHandler, banner, scope, overlayShow, nav, dash, wallet, me,
                            loading, pulseRef, refreshTick, socketCards,
                        )(this, it)
                    }
                    // Several routes receive the same state holders as home, so a refresh or
                    // payment pulse made here is seen by the others.
                    composable("receive") { ReceiveComposable(nav, dash, wallet, pulseRef, refreshTick).run { invoke(it) } }
                    composable("settle") { SettleComposable(scope, dash, loading, wallet).run { invoke(it) } }
                    composable("transactions") { TransactionsComposable(nav, refreshTick, pulseRef).run { invoke(it) } }
                    // The reference is a path argument, so navigating needs "txn/" followed by the
                    // reference.
                    composable("txn/{ref}") { TxnReceiptRouteContent(nav)(this, it) }
                    composable("statement", content = AppRootSlots.statementRoute)
                    // The destination is an optional query argument, so both "pay" and
                    // "pay?destination=…" reach this entry.
                    composable("pay?destination={destination}") { PayRoute(scope, nav, wallet, loading, dash)(this, it) }
                    composable("scan") { ScanRoute(nav)(this, it) }
                    composable("manual-code") { ManualCodeRoute(nav)(this, it) }
                    composable(PROFILE) { ProfileComposable(nav, onLock, onLogout, dash, wallet, me).run { invoke(it) } }
                    composable("poster-studio") { PosterStudioComposable(nav, dash).run { invoke(it) } }
                    composable("scan-receipt") { ScanReceiptComposable(nav).run { invoke(it) } }
                }
            }
        }

        // A popup flagged byRef that has a reference shows the document looked up by that
        // reference. Any other popup shows the fields held here, with the rest passed as null.
        // Closing either one clears popup.
        popup.value?.let { p ->
            if (p.byRef && p.reference != null) PaymentDocByRef(p.reference) { popup.value = null }
            else PaymentPopup(
                amount = p.amountRial, payerCard = p.payerCard, reference = p.reference,
                createdAtIso = p.createdAtIso, rail = null, status = null, payeeCard = null,
                description = null, onClose = { popup.value = null },
            )
        }
        // The bell sets this to the current banner, so with no banner the tap shows nothing.
        // Dismissing by tapping outside closes the dialog without marking the item read.
        overlayShow.value?.let { item ->
            AlertDialog(
                onDismissRequest = { overlayShow.value = null },
                title = { Text(item.title, fontWeight = FontWeight.Bold) },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) { Text(item.cleanBody ?: item.body.orEmpty()) }
                },
                confirmButton = {
                    TextButton(onClick = {
                        markAnnouncementRead(scope, item)
                        if (banner.value?.id == item.id) banner.value = null
                        overlayShow.value = null
                    }) { Text("متوجه شدم") }
                },
            )
        }
    }
}
