/*
 * Builds the optional instant-settlement panel as a composable lambda whose state lives in
 * MutableState holders owned by the caller. While collapsed it shows a single outline button that
 * sets instantOpen, and once expanded it shows an amount field, a words readout of the amount, an
 * error banner and a settle button that hands dash, amount, error and gateOpen to doSettle. busy
 * is only read here, to disable the field and button and show the button's loading state, so
 * whatever starts a settlement must set and clear it.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.ErrorBanner
import ir.ixleza.merchant.ui.theme.ixlezaGold

/**
 * Reading each holder's value inside the returned lambda makes the panel recompose when the caller
 * or doSettle changes that value.
 */
internal fun settleContent(
    dash: DashboardData?,
    instantOpen: MutableState<Boolean>,
    amount: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    gateOpen: MutableState<Boolean>, ): @Composable () -> Unit = {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
        // weight(1f) on the text column lets the long description wrap in the space left after the
        // icon, not push past the row.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Bolt, null, Modifier.size(18.dp), ixlezaGold)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text("تسویهٔ فوری (اختیاری)", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("فقط برای وقتی که همین حالا پول را لازم دارید — تسویهٔ خودکار شبانه جایگزین این دکمه است.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
            }
        }
        // Nothing in this panel sets instantOpen back to false, so collapsing is left to the
        // caller.
        if (!instantOpen.value) {
            Spacer(Modifier.height(10.dp))
            BrandButton("نمایش گزینهٔ تسویهٔ فوری", { instantOpen.value = true }, Modifier.fillMaxWidth(),
                outline = true)
        } else {
            Spacer(Modifier.height(12.dp))
            // Each edit keeps only the digits of whatever Fmt.en returns and cuts them to 12
            // characters, so "12,500" becomes "12500". Twelve digits stay below Long's maximum, so
            // toLongOrNull fails only on an empty amount.
            OutlinedTextField(
                value = amount.value,
                onValueChange = { v -> amount.value = Fmt.en(v).filter { it.isDigit() }.take(12) },
                label = { Text("مبلغ تسویه (تومان)") },
                placeholder = { Text("مثلاً ۵۰۰۰۰۰۰") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            )
            // An empty field yields null and "0" or "000" yields zero, so the words line appears
            // only for a positive amount.
            amount.value.toLongOrNull()?.let { n ->
                if (n > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(Fmt.wordsFa(n) + " تومان", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            ErrorBanner(error.value)
            Spacer(Modifier.height(8.dp))
            // Whether this button is enabled depends only on busy, not on the amount entered.
            BrandButton(
                "تسویهٔ فوری همین حالا",
                { doSettle(dash, amount, error, gateOpen) },
                Modifier.fillMaxWidth(),
                enabled = !busy.value,
                loading = busy.value,
                icon = Icons.Filled.Bolt,
            )
            Spacer(Modifier.height(8.dp))
            // This row is only a static note. Any confirmation step is up to doSettle and the
            // gateOpen holder it receives.
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Fingerprint, null, Modifier.size(13.dp), MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(4.dp))
                Text("برای هر تسویهٔ فوری، تأیید اثر انگشت یا رمز لازم است",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
            }
        }
    }
}
