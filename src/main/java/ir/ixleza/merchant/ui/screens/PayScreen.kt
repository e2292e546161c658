/*
 * Runs a two-step payment to a merchant. The form checks the code, amount and wallet balance
 * locally, then asks the server to check the merchant. Only a successful check sets preview, which
 * swaps the form for a summary and the second-PIN gate. The confirm reuses the destination, amount
 * and key fixed at check time, and passes the returned reference to onTransfer. lastGeo adds the
 * newest known device position to each confirm when a location permission is held.
 */
package ir.ixleza.merchant.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.BackHandler
import androidx.biometric.BiometricManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.GeoBody
import ir.ixleza.merchant.data.PaymentScanData
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.ErrorBanner
import ir.ixleza.merchant.ui.components.QrPayload
import ir.ixleza.merchant.ui.components.QrRoute
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Pay another merchant: destination and amount, the merchant's preview (payment scan), then the
 * second PIN or fingerprint; the reference of the payment goes to [onTransfer]. [balance] is rial.
 */
@Composable
fun PayScreen(
    balance: String?,
    initialDestination: String,
    onTransfer: (String) -> Unit,
    onBack: () -> Unit,
    onScan: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the caller's balance and is replaced by the wallet fetched below. It stays a
    // rial string, or null when unknown.
    var bal by remember { mutableStateOf(balance) }
    var destination by remember { mutableStateOf(initialDestination) }
    val amount = remember { mutableStateOf("") }
    // Whole tomans from the field. Empty or non-numeric text gives 0, which check() rejects. It
    // can't change while preview is set, since the field is only composed on the form.
    val amountToman = amount.value.toLongOrNull() ?: 0L
    val description = remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var checking by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    // Non-null once the merchant is checked: the PIN gate is shown for this code, amount and key.
    var preview by remember { mutableStateOf<PaymentScanData?>(null) }
    // Merchant code sent to the confirm: the server's resolved code when it returns one, else the
    // code routed from the typed destination.
    var apiDestination by remember { mutableStateOf("") }
    // One key per attempt: kept across retries of the confirm, new after going back to the form.
    var idemKey by remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    // Fingerprint is offered only when the user turned it on in Prefs and the device can run a
    // weak biometric check. It is remembered, so it is read once while this screen stays composed.
    val canBio = remember {
        Prefs.biometric && BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    // Refreshes the balance once on entry. Any non-Ok outcome keeps the passed-in value.
    LaunchedEffect(Unit) { (callApi { fetchWallet() } as? ApiOutcome.Ok)?.let { bal = it.data.balance } }
    // On the form, or while a confirm runs, back is left to the handlers outside this screen.
    BackHandler(enabled = preview != null && !confirming) { preview = null; pin.value = ""; error = null }

    // Stops at the first local failure with a message, so the server is asked only when the
    // destination routes to a code, the amount is positive and it fits a known balance.
    fun check() {
        val code = when (val r = QrPayload.route(destination)) {
            null -> { error = "کد پذیرنده را وارد کنید"; return }
            is QrRoute.Rejected -> { error = r.message; return }
            is QrRoute.Code -> r.code
        }
        if (amountToman <= 0) { error = "مبلغ را وارد کنید"; return }
        // A missing or non-numeric balance skips the funds check.
        val rial = bal?.toLongOrNull()
        // Toman to rial is times ten. For example, 5,000 toman becomes 50,000 rial, which fails
        // against a 40,000 rial balance and passes against 50,000.
        if (rial != null && amountToman * 10 > rial) {
            error = "موجودی کیف پول کافی نیست — موجودی: ${Fmt.tomanOf(rial)} تومان"; return
        }
        error = null
        scope.launch {
            checking = true
            when (val r = callApi { checkMerchantRequest(code, amountToman) }) {
                is ApiOutcome.Ok -> {
                    apiDestination = r.data.resolution?.merchantCode ?: code
                    idemKey = UUID.randomUUID().toString()
                    pin.value = ""
                    // Set last, so the gate appears only after the destination, key and cleared
                    // PIN are in place.
                    preview = r.data
                }
                is ApiOutcome.Err -> error = r.message
                is ApiOutcome.Fail -> error = "ارتباط با سرور برقرار نشد"
            }
            checking = false
        }
    }

    // gatePin is the typed second PIN, or an empty string on the fingerprint path. A server error
    // clears the PIN so it must be typed again. A connection failure keeps both the PIN and the
    // key, so a new tap repeats the same key.
    fun pay(gatePin: String) {
        scope.launch {
            confirming = true; error = null
            // The location is read again on each attempt and may be null.
            when (val r = callApi { confirmPayRequest(idemKey, apiDestination, amountToman, gatePin, lastGeo(ctx), description) }) {
                is ApiOutcome.Ok -> onTransfer(r.data.reference)
                is ApiOutcome.Err -> { pin.value = ""; error = r.message }
                is ApiOutcome.Fail -> error = "ارتباط با سرور برقرار نشد — دوباره تلاش کنید"
            }
            confirming = false
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت") }
            Text("پرداخت به پذیرنده", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.onSurface)
        }
        Text("موجودی کیف پول: ${bal?.let { Fmt.toman(it) + " تومان" } ?: "—"}", fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        val p = preview
        if (p == null) {
            OutlinedTextField(
                destination,
                { destination = it; error = null },
                Modifier.fillMaxWidth(),
                label = { Text("کد پذیرنده") },
                singleLine = true,
                trailingIcon = { IconButton(onClick = onScan) { Icon(Icons.Filled.QrCodeScanner, "اسکن QR") } },
            )
            Spacer(Modifier.height(10.dp))
            AmountField(amount, amountToman)()
            // The description is cut to 100 characters as it is typed, and it is sent with the
            // confirm.
            OutlinedTextField(
                description.value,
                { description.value = it.take(100) },
                Modifier.fillMaxWidth(),
                label = { Text("توضیحات (اختیاری)") },
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            ErrorBanner(error)
            Spacer(Modifier.height(12.dp))
            BrandButton("ادامه", { check() }, Modifier.fillMaxWidth(), loading = checking)
        } else {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.primaryContainer) {
                Column(Modifier.padding(12.dp)) {
                    // The title falls back from the merchant's name, to the recipient name, to the
                    // code being paid.
                    Text("پرداخت به ${p.merchant?.name ?: p.recipientName ?: apiDestination}",
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // A null category is dropped, so the line can be just the code.
                    Text(listOfNotNull(p.merchant?.category, p.merchant?.code ?: apiDestination).joinToString(" · "),
                        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The toman amount is turned back into rial, the unit Fmt.tomanOf is given in
                    // the funds message. A fee is appended only when it parses to a number above
                    // zero; a missing, zero or non-numeric fee adds nothing.
                    Text("مبلغ: ${Fmt.tomanOf(amountToman * 10)} تومان" +
                        (p.fee?.takeIf { (it.toLongOrNull() ?: 0L) > 0 }?.let { " · کارمزد: ${Fmt.toman(it)} تومان" } ?: ""),
                        fontSize = 12.sp)
                }
            }
            SecondPinGateContent(
                amountToman = amountToman, error = error, confirming = confirming, onPay = { pay(it) },
                canBio = canBio, ctx = ctx, onFingerprint = { pay("") }, pin = pin,
            )
            // Same reset as back, and disabled while confirming. The amount and description stay
            // in state, so the form returns filled.
            TextButton({ preview = null; pin.value = ""; error = null }, Modifier.fillMaxWidth(), enabled = !confirming) {
                Text("ویرایش پذیرنده یا مبلغ")
            }
        }
    }
}

/** Last known position, when the app holds a location permission; otherwise null. */
private fun lastGeo(ctx: Context): GeoBody? {
    // Either the fine or the coarse permission is enough.
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) return null
    val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
    return try {
        // Takes the newest fix by time across enabled providers. If no provider has a fix, the
        // result is null.
        lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
            ?.let { GeoBody(it.latitude, it.longitude, it.accuracy.toDouble()) }
    } catch (_: SecurityException) {
        // getLastKnownLocation can throw SecurityException. The payment then goes without a
        // position.
        null
    }
}
