/*
 * Shows the Sheba hint under the field: a digit count until 24, then whether the checksum passed.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ir.ixleza.merchant.ui.Fmt

// ─── وضعیت شناسهٔ شبا (۲۴ رقم) ───────────────────────────────────────────────
@Composable
fun ShebaDigitsHint(digits: String, checksumOk: Boolean) {
    // Any length of 24 or more reaches the checksum branch.
    Text(if (digits.length < 24) Fmt.fa(digits.length) + " از ۲۴ رقم"
         else if (checksumOk) "✓ شمارهٔ شبا معتبر است" else "شمارهٔ شبا نامعتبر است — ارقام را بررسی کنید")
}
