/*
 * Runs the receipt check screen and the coroutine that asks the server about one receipt.
 * ScanReceiptScreen keeps all screen state. When a verdict exists, only ReceiptVerdict is shown.
 * Otherwise the camera branch or ScanReceiptColumnContent is shown, depending on the permission
 * flag, the camera-failure flag and the manual-mode flag. Both the camera and the typed path end
 * in verifyReceiptPayload. That function guards on the loading flag, parses the payload and
 * launches the request. It writes `loading`, `statusMsg` and `result` back into the screen's
 * holders. The strip at the bottom reads those holders, so it shows progress and errors under
 * every branch.
 */
package ir.ixleza.merchant.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.VerifyReceiptData
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.QrCameraScanner
import ir.ixleza.merchant.ui.theme.SignAmber
import ir.ixleza.merchant.ui.theme.SignRed
import ir.ixleza.merchant.ui.theme.ixlezaGold
import ir.ixleza.merchant.ui.theme.signGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Verifies a customer's receipt: the camera reads its QR while the CAMERA permission is granted,
 * otherwise [ScanReceiptColumnContent] asks for it or takes a typed code. The server's verdict
 * replaces both.
 */
@Composable
fun ScanReceiptScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Seeded from the permission held at first composition, so a previously granted camera opens
    // straight into scanning. `remember` keeps it across recompositions only, not across activity
    // recreation.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // Set when the scanner reports the camera can't run. This forces the fallback branch even with
    // the permission granted.
    var unavailable by remember { mutableStateOf(false) }
    // A permission answer stores the result and clears `unavailable`, so a fresh grant gets
    // another try at opening the camera.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it; unavailable = false }
    // These are kept as MutableState holders rather than delegated vars, because
    // verifyReceiptPayload and ScanReceiptColumnContent receive the holders themselves and write
    // through them.
    val manualOpen = remember { mutableStateOf(false) }
    val manualRef = remember { mutableStateOf("") }
    val statusMsg = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<VerifyReceiptData?>(null) }

    // The dark background fills the screen. The weighted Box takes all height left over by the
    // bottom status column.
    Column(Modifier.fillMaxSize().background(Color(0xFF0E1624))) {
        Box(Modifier.weight(1f)) {
            // Copied to a local because `result.value` can't be smart-cast. The null check below
            // then lets `verdict` be passed as non-null.
            val verdict = result.value
            if (verdict != null) {
                // "Again" clears the verdict and any message. The screen then falls back to
                // whichever of the other two branches the permission, failure and manual flags
                // select.
                ReceiptVerdict(verdict, onAgain = { result.value = null; statusMsg.value = "" }, onClose = onBack)
            } else if (granted && !unavailable && !manualOpen.value) {
                Column(
                    Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 28.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("QR روی رسید مشتری را در کادر بگیرید", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(14.dp))
                    // Every decoded text goes to verifyReceiptPayload. While a request is pending,
                    // the loading guard there ignores further decodes.
                    QrCameraScanner(
                        onText = { verifyReceiptPayload(haptic, statusMsg, scope, loading, result, ctx, it) },
                        onUnavailable = { unavailable = true },
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(20.dp)),
                    )
                    Spacer(Modifier.height(10.dp))
                    // Setting `manualOpen` leaves this branch for ScanReceiptColumnContent on the
                    // next composition.
                    TextButton(onClick = { manualOpen.value = true }, content = { ManualEntrySwitchLabel(ixlezaGold)() })
                    TextButton(onClick = onBack, content = ScanReceiptButtonLabels.closeButtonContent)
                }
            } else {
                // The trailing `()` calls the instance's composable `invoke`. It receives the same
                // state holders, so anything it submits lands in the shared loading, status and
                // result state.
                ScanReceiptColumnContent(
                    ixlezaGold, launcher, haptic, scope, ctx, onBack, manualOpen, manualRef, statusMsg, loading, result,
                )()
            }
        }
        // Sits outside the weighted Box, so the spinner and the error line stay visible under the
        // scanner, the fallback and the verdict alike.
        Column(Modifier.fillMaxWidth().navigationBarsPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
            if (loading.value) CircularProgressIndicator(Modifier.padding(8.dp).size(26.dp), color = ixlezaGold, strokeWidth = 2.5.dp)
            // An empty or blank message hides the line. Clearing `statusMsg` to "" is how the
            // other code removes an error.
            if (statusMsg.value.isNotBlank()) {
                Text(statusMsg.value, Modifier.padding(horizontal = 28.dp, vertical = 10.dp), color = SignRed,
                    fontSize = 13.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/** Parses a scanned or typed receipt code and asks the server whether it is genuine. */
internal fun verifyReceiptPayload(
    haptic: HapticFeedback,
    statusMsg: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    result: MutableState<VerifyReceiptData?>,
    @Suppress("UNUSED_PARAMETER") ctx: Context,
    raw: String,
) {
    // A call made while a request is pending returns with no effect. This keeps repeated decodes
    // of the same code from starting parallel requests.
    if (loading.value) return
    val p = ReceiptScanPayload.parse(raw)
    // `parse` gives null for text it doesn't accept. That case only shows the error; loading stays
    // false, so the next scan is taken at once.
    if (p == null) {
        statusMsg.value = "این کد، کد رسید کارنیلا نیست"
        return
    }
    // The old error is cleared and `loading` is raised before `launch`. The guard above therefore
    // applies immediately, even before the coroutine starts running.
    statusMsg.value = ""
    loading.value = true
    scope.launch {
        // `reference` goes as is. `sig` is passed through `orEmpty`, so the request always gets a
        // String.
        when (val r = callApi { verifyReceiptRequest(p.reference, p.sig.orEmpty()) }) {
            is ApiOutcome.Ok -> {
                // Only a successful answer vibrates and sets `result`, and that non-null result
                // switches the screen to the verdict.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                result.value = r.data
            }
            is ApiOutcome.Err -> statusMsg.value = r.message
            is ApiOutcome.Fail -> statusMsg.value = "ارتباط با سرور برقرار نشد — دوباره تلاش کنید"
        }
        // Reset after each of the three outcomes, which unblocks the next scan or submit.
        loading.value = false
    }
}

/** The typed-code form; the submit button stays off while the field is empty. */
@Composable
internal fun ManualEntryCard(value: String, onValueChange: (String) -> Unit, onSubmit: () -> Unit, onBack: () -> Unit) {
    // The white card sits on the screen's dark background.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("کد رسید") },
                placeholder = { Text("TRN-000000-000000") },
            )
            Spacer(Modifier.height(12.dp))
            // `isNotBlank` keeps a field holding only spaces from being submitted.
            BrandButton("استعلام رسید", onSubmit, Modifier.fillMaxWidth(), enabled = value.isNotBlank())
            TextButton(onClick = onBack) { Text("بازگشت به اسکن", fontSize = 12.sp) }
        }
    }
}

/** Label of the switch to manual entry. */
internal class ManualEntrySwitchLabel(private val gold: Color) {
    /**
     * Called inside a TextButton's content, so the icon, spacer and text are laid out in that
     * button's row.
     */
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.Keyboard, null, Modifier.size(18.dp), tint = gold)
        Spacer(Modifier.width(6.dp))
        Text("ورود دستی کد رسید", color = gold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Button contents built once as object-level lambdas and passed directly as `content` arguments.
 */
internal object ScanReceiptButtonLabels {
    /**
     * The text colour is the same dark tone as the screen background.
     */
    val grantCameraButtonContent: @Composable () -> Unit = {
        Text(
            "اجازهٔ دسترسی به دوربین",
            Modifier.padding(vertical = 14.dp),
            color = Color(0xFF0E1624),
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Typed as a RowScope receiver lambda so it fits TextButton's `content` parameter directly. It
     * is shared by the scanner branch and the verdict.
     */
    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("بستن", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
    }
}

@Composable
private fun ReceiptVerdict(r: VerifyReceiptData, onAgain: () -> Unit, onClose: () -> Unit) {
    // One tint drives the icon and the headline: green when `valid`, red otherwise.
    val tint = if (r.valid) signGreen else SignRed
    // The column scrolls, so a long message plus the details card still fit on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding()
            .padding(horizontal = 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(if (r.valid) Icons.Filled.CheckCircle else Icons.Filled.Cancel, null, Modifier.size(56.dp), tint = tint)
        Spacer(Modifier.height(10.dp))
        Text(if (r.valid) "رسید اصل است" else "رسید اصل نیست", color = tint, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        // The server's optional note is shown for valid and invalid receipts alike.
        r.message?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        // The details card appears only for a valid receipt, so an invalid one shows just the
        // headline, the note and the buttons.
        if (r.valid) {
            Spacer(Modifier.height(16.dp))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
                Column(Modifier.padding(16.dp)) {
                    VerdictRow("مبلغ", Fmt.toman(r.amount) + " تومان")
                    r.store?.let { VerdictRow("فروشگاه", it.name) }
                    VerdictRow("شماره رسید", r.reference.orEmpty())
                    // `listOfNotNull` drops a missing part. Date and time give "date — time", only
                    // a date gives the date alone, and both null gives an empty value.
                    VerdictRow("زمان", listOfNotNull(r.dateLabel, r.timeLabel).joinToString(" — "))
                    r.payerCard?.let { VerdictRow("کارت پرداخت‌کننده", it) }
                }
            }
            // Compared with `== false`, so a null ownership flag shows no warning; only an
            // explicit false does.
            if (r.belongsToViewer == false) {
                Spacer(Modifier.height(8.dp))
                Text("این رسید به فروشگاه شما پرداخت نشده است", color = SignAmber, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
        Spacer(Modifier.height(18.dp))
        BrandButton("بررسی رسید دیگر", onAgain, Modifier.fillMaxWidth())
        TextButton(onClick = onClose, content = ScanReceiptButtonLabels.closeButtonContent)
    }
}

@Composable
private fun VerdictRow(label: String, value: String) {
    // The weighted label takes the spare width, which pushes the value to the row's far end.
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Text(label, Modifier.weight(1f), color = Color(0xFF6B7280), fontSize = 12.sp)
        Text(value, color = Color(0xFF111827), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
