package ir.ixleza.merchant.ui.screens

import android.app.Activity
import android.graphics.Bitmap
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SouthWest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import ir.ixleza.merchant.data.AdsData
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.FeedTxn
import ir.ixleza.merchant.data.WalletInfo
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.components.EmptyState
import ir.ixleza.merchant.ui.components.LoadingBox
import ir.ixleza.merchant.ui.components.Qr
import ir.ixleza.merchant.ui.components.SectionTitle
import ir.ixleza.merchant.ui.components.payloadFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Merchant "receive" screen: the payment QR plus a live list of recent
// transactions. The parent bumps `refreshKey` to reload the feed.
@Composable
fun ReceiveScreen(
    dash: DashboardData? = null,
    info: WalletInfo? = null,
    pulseRef: String? = null,
    refreshKey: Int = 0,
    onTxn: (id: String) -> Unit,
    onScanReceipt: () -> Unit = {},
    onOpenPosterStudio: () -> Unit = {},
    onPayMerchant: (String) -> Unit = {},
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keep the screen on while showing the QR so the merchant-facing
    // display doesn't blank out.
    val view = LocalView.current
    // The Unit key adds the flag once and clears it when the screen leaves composition. If the
    // view's context is not an Activity, both steps do nothing.
    DisposableEffect(Unit) {
        val window = (view.context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(window)
    }

    // Short live transaction list under the QR. Seeded from the parent's
    // DashboardData when available, otherwise loaded; reloaded whenever
    // refreshKey changes to a positive value.
    val txns = remember { mutableStateOf<List<FeedTxn>>(emptyList()) }
    // The spinner state starts on only when there is no dashboard to seed from. loadFeed clears it
    // and nothing here sets it back on, so later refreshes reload silently.
    val txnsLoading = remember { mutableStateOf(dash == null) }

    // Marketing tile: fetched once; a failed fetch leaves it empty.
    val ads = remember { mutableStateOf<AdsData?>(null) }

    LaunchedEffect(Unit) {
        // dash is read once, at first composition; a later dashboard does not reseed the list.
        if (dash == null) loadFeed(scope, txns, txnsLoading)
        else txns.value = dash.recentTransactions
        // Marketing tile, one-shot.
        val out = callApi { receiveAdsRequest() }
        if (out is ApiOutcome.Ok) ads.value = out.data
    }
    LaunchedEffect(refreshKey) {
        // Zero is the starting key, so this skips it to avoid loading the feed twice alongside the
        // one-shot effect above.
        if (refreshKey > 0) loadFeed(scope, txns, txnsLoading)
    }

    val merchant = dash?.merchant
    val merchantCode = merchant?.merchantCode ?: ""
    // A QR is produced only when a merchant code is known.
    val payload = merchantCode.takeIf { it.isNotBlank() }?.let { payloadFor(it) }
    // The bitmap is rebuilt only when the payload changes.
    val qr: Bitmap? = remember(payload) { payload?.let { Qr.generate(it, sizePx = 840) } }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The whole tab scrolls as one; items are composed lazily.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        ) {
        // QR hero.
        item(key = "qr") {
            receiveQrItem(qr, merchantCode, merchant, onPayMerchant, payload, context, onOpenPosterStudio, onScanReceipt, ads)
        }

        // Recent transactions feed.
        item(key = "feed-title") {
            FeedTitle()
        }
        // The spinner shows only while the list is still empty; during a refresh the previous rows
        // stay visible.
        if (txnsLoading.value && txns.value.isEmpty()) {
            item(key = "feed-loading") {
                FeedLoading()
            }
        } else if (txns.value.isEmpty()) {
            item(key = "feed-empty") {
                FeedEmpty()
            }
        } else {
            items(
                count = txns.value.size,
                key = ReceiveItemsKey({ (it as FeedTxn).id.ifBlank { it.reference } }, txns.value),
                contentType = ReceiveItemsContentType(ReceiveItemsNullContentType, txns.value),
            ) { index ->
                receiveTxnItem(txns.value, index, pulseRef, onTxn)
            }
            item(key = "feed-tail") {
                FeedTail()
            }
        }
        }
    }
}

// Reloads the recent-transactions feed in the background. On failure the
// current list is kept; the loading flag is cleared either way.
private fun loadFeed(
    scope: CoroutineScope,
    txns: MutableState<List<FeedTxn>>,
    loading: MutableState<Boolean>,
) {
    // The job runs in the screen's scope and is cancelled when the screen leaves.
    scope.launch {
        val out = callApi { receiveDashboardRequest() }
        // An Ok result with null data empties the list.
        if (out is ApiOutcome.Ok) txns.value = out.data?.recentTransactions ?: emptyList()
        loading.value = false
    }
}

@Composable
private fun FeedTitle() = SectionTitle("واریزی‌های اخیر")

@Composable
private fun FeedLoading() = LoadingBox(text = "در حال دریافت واریزی‌ها…")

@Composable
private fun FeedEmpty() =
    EmptyState(Icons.Filled.SouthWest, "هنوز واریزی ثبت نشده است", "کد پرداخت فروشگاه را به مشتری نشان دهید")

/** Space below the last row, so it clears the bottom edge. */
@Composable
private fun FeedTail() = Spacer(Modifier.height(24.dp))

/** One deposit of the feed, drawn as the home screen's row; the pulsed reference is highlighted, a tap opens it. */
@Composable
internal fun receiveTxnContent(t: FeedTxn, pulseRef: String?, onTxn: (String) -> Unit) =
    FeedRow(t, highlighted = t.reference == pulseRef, pan = null, onClick = { onTxn(t.reference) })
