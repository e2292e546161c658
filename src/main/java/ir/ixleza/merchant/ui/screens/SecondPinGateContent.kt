/*
 * Shows a payment confirmation step that collects a second PIN of 4 to 6 digits, with an optional
 * fingerprint path. The PIN text lives in a caller-owned MutableState: the keypad writes to it
 * directly, and the caller can read or reset it. The caller controls `confirming` and `error`.
 * Paying passes the PIN to onPay. The fingerprint button instead hands ctx, the amount and
 * onFingerprint to showBiometric. While `confirming` is true, input is disabled and the keypad is
 * dimmed.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.ErrorBanner
import ir.ixleza.merchant.ui.components.NumPad
import ir.ixleza.merchant.ui.components.PinDots

/**
 * Nothing here clears `pin` after a failed attempt, so resetting it after an error is left to the
 * caller.
 */
@Composable
internal fun SecondPinGateContent(
    amountToman: Long,
    error: String?,
    confirming: Boolean,
    onPay: (String) -> Unit,
    canBio: Boolean,
    ctx: Context,
    onFingerprint: () -> Unit,
    pin: MutableState<String>,
) {
    Column(
        Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(Modifier.size(46.dp), shape = CircleShape,
            color = MaterialTheme.colorScheme.primaryContainer) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Fingerprint, null, Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("تأیید پرداخت", fontWeight = FontWeight.ExtraBold,
            fontSize = 17.sp, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(4.dp))
        // The amount is shown through Fmt.group and labelled in toman, so amountToman is expected
        // to already be in that unit.
        Text("پرداخت ${Fmt.group(amountToman)} تومان — برای تکمیل، رمز دوم پرداخت پذیرنده را وارد کنید",
            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(14.dp))

        // The dots track the current length out of 6. Any non-null error marks them as erroneous
        // until the caller clears `error`.
        PinDots(count = pin.value.length, total = 6, error = error != null)
        Spacer(Modifier.height(10.dp))
        // The progress row and its trailing spacer appear only while `confirming` is true, so the
        // layout below shifts down during payment.
        if (confirming) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.size(8.dp))
                Text("در حال پرداخت…", fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(10.dp))
        }
        ErrorBanner(error)
        Spacer(Modifier.height(14.dp))

        // The alpha only dims the keypad. Input is actually blocked by `enabled = !confirming`
        // passed to NumPad.
        Box(Modifier.alpha(if (confirming) 0.45f else 1f)) {
            NumPad(
                // -1 is backspace; other values are digits, up to 6
                onDigit = {
                    if (it == -1) {
                        // Backspace on an empty PIN does nothing, so the string never goes below
                        // length zero.
                        if (pin.value.isNotEmpty()) pin.value = pin.value.dropLast(1)
                    } else if (pin.value.length < 6) {
                        pin.value = pin.value + it
                    }
                },
                enabled = !confirming,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The button is enabled only for 4 to 6 digits while not confirming. onClick rechecks the
        // length, so a 3-digit PIN never reaches onPay.
        BrandButton("تأیید و پرداخت",
            enabled = pin.value.length in 4..6 && !confirming, loading = confirming,
            modifier = Modifier.fillMaxWidth(),
            onClick = { if (pin.value.length in 4..6) onPay(pin.value) })
        // The fingerprint option is shown only when canBio is true.
        if (canBio) {
            Spacer(Modifier.height(8.dp))
            BrandButton("تأیید با اثر انگشت", icon = Icons.Filled.Fingerprint,
                enabled = !confirming, outline = true, modifier = Modifier.fillMaxWidth(),
                onClick = { if (!confirming) showBiometric(ctx, amountToman, onFingerprint) })
        }
        Spacer(Modifier.height(6.dp))
        // The footer note about the second PIN is static and does not depend on any state.
        Text("رمز دوم پرداخت — جدا از رمز ورود — همان رمزی است هنگام خرید از پذیرنده‌های دیگر از شما پرسیده می‌شود",
            fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center)
    }
}
