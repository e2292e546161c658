/*
 * Shows one transaction's official receipt. It fetches the transaction details by reference once
 * for each reference. While that runs, it shows a header and a spinner. It then shows either an
 * error panel with a back button, or the receipt paper followed by a verification-link row.
 * TxnReceiptScreen keeps the fetch result and two flags in remembered state, derives a Receipt and
 * a signature from the result, and passes both to the paper and to CopyVerifyRow. Both close
 * controls call the caller's onClose.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.Receipt
import ir.ixleza.merchant.data.ServerConfig
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.TxnDetailData
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.components.AntiForgeryReceiptPaper
import ir.ixleza.merchant.ui.components.ErrorBanner

/**
 * سند رسمی تراکنش [ref] روی کاغذ ضدجعل؛ لینک استعلام از ref و sig ساخته می‌شود.
 */
@Composable
fun TxnReceiptScreen(ref: String, onClose: () -> Unit) {
    // detail stays null until a fetch succeeds; every value derived below tolerates null so the
    // header can render before data arrives.
    var detail by remember { mutableStateOf<TxnDetailData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }

    // Keyed on ref, so a new reference restarts the fetch and cancels the running one; both flags
    // are reset first so an earlier failure does not outlive the retry.
    LaunchedEffect(ref) {
        loading = true; failed = false
        val out = callApi { ServiceLocator.api.transaction(ref) }
        // Any outcome other than Ok sets failed; an earlier detail is left in place, but the
        // failed branch hides it.
        if (out is ApiOutcome.Ok) detail = out.data else failed = true
        loading = false
    }

    val d = detail
    val tx = d?.transaction
    // Counts as a purchase if either the transaction type or the receipt's rail is
    // MERCHANT_PURCHASE, so a response carrying only one of the two still qualifies.
    val isPurchase = tx?.type == "MERCHANT_PURCHASE" || d?.receipt?.rail == "MERCHANT_PURCHASE"
    // Without a receipt from the server, build one from the transaction; the sig is
    // kept apart for the verify link.
    val rec = d?.receipt
    // When a receipt is built, the reference falls back to ref and the time falls back from
    // completedAt to createdAt; the receipt's rail field stays null.
    val receipt = (rec ?: Receipt(
        tx?.reference ?: ref, d?.receiptSig, tx?.amount, tx?.completedAt ?: tx?.createdAt,
        tx?.rail, null, tx?.payerCodeSnapshot, tx?.merchant?.storeName, tx?.payeeCodeSnapshot, tx?.description,
    )).let {
        // For anything but a purchase, the payer code is overwritten with a fixed label, whether
        // the receipt came from the server or was built here.
        if (isPurchase) it
        else it.copy(payerIxlezaCode = "مشتری کارنیلا")
    }
    // Prefers the top-level receiptSig over the receipt's own sig; when both are null the badge is
    // hidden and the link gets an empty sig.
    val sig = d?.receiptSig ?: d?.receipt?.sig

    // The header is drawn in every state, showing ref until the transaction has loaded.
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(modifier = Modifier.clickable(onClick = onClose), shape = CircleShape,
                    color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
                    Icon(Icons.Filled.Close, "بستن", Modifier.padding(8.dp).size(18.dp))
                }
                Spacer(Modifier.width(10.dp))
                Text("رسید رسمی تراکنش", style = MaterialTheme.typography.titleMedium)
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Forces left-to-right layout so the monospace reference keeps its character order
                // inside a right-to-left screen.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Text(tx?.reference ?: ref, fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (sig != null) {
                    Spacer(Modifier.width(8.dp))
                    Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)) {
                        Row(Modifier.padding(horizontal = 8.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Verified, null, Modifier.size(12.dp), tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(4.dp))
                            Text("امضای سرور", fontSize = 10.sp, color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }

        when {
            // loading is checked before failed, so the spinner shows whenever a fetch is running.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(30.dp), strokeWidth = 3.dp)
            }
            failed -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                ErrorBanner("رسید پیدا نشد — دوباره تلاش کنید.")
                Spacer(Modifier.height(12.dp)); OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("بازگشت") }
            }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                AntiForgeryReceiptPaper(receipt = receipt, sig = sig)
                Spacer(Modifier.height(12.dp))
                // Uses the same reference fallback as the header, so the link matches the
                // reference shown above.
                CopyVerifyRow(tx?.reference ?: ref, sig)
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Shows the verification link for one receipt in a single clipped line, with a button that copies
 * the full link to the clipboard.
 */
@Composable
private fun CopyVerifyRow(refId: String, sig: String?) {
    val cb = LocalClipboardManager.current
    // لینک استعلام از ref و sig ساخته می‌شود.
    val link = ServerConfig.baseUrl() + "/?verify=" + refId + "&sig=" + (sig ?: "")
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainer) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("لینک استعلام این رسید", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // maxLines = 1 only clips what is shown; the copy button still puts the whole
                    // link on the clipboard.
                    Text(link, fontSize = 9.sp, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
            }
            OutlinedButton(onClick = { cb.setText(AnnotatedString(link)) }) { Text("کپی") }
        }
    }
}
