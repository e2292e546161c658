package ir.ixleza.merchant.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.screens.saveTokensAndUnlock
import ir.ixleza.merchant.ui.screens.tryPinVerify
import kotlinx.coroutines.launch

/**
 * تأیید رمز پیش از جابه‌جایی پول. دکمهٔ تأیید فقط با رمز چهاررقمی فعال است؛ رمز مانند صفحهٔ قفل نزد
 * سرور سنجیده می‌شود و فقط رمز درست به [onConfirm] می‌رسد؛ پیام رد سرور در پنجره می‌ماند. بستن پنجره [onDismiss] است.
 */
@Composable
fun AuthGate(title: String, message: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(message, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                // Persian digits are accepted and kept as ASCII; anything else is dropped.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = Fmt.en(it).filter(Char::isDigit).take(4) },
                    label = { Text("رمز ورود") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )
                ErrorBanner(error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // The PIN is checked as the lock screen checks it; with no stored phone it is only cleared.
                val phone = Prefs.lastPhone ?: return@TextButton run { pin = "" }
                val p = pin
                scope.launch {
                    checking = true; error = null
                    when (val out = callApi { tryPinVerify(phone, p) }) {
                        is ApiOutcome.Ok -> saveTokensAndUnlock({ onConfirm(p) }, { checking = it }, out.data)
                        is ApiOutcome.Err -> { checking = false; error = out.message; pin = "" }
                        is ApiOutcome.Fail -> { checking = false; error = "ارتباط با سرور برقرار نشد" }
                    }
                }
            }, enabled = pin.length == 4 && !checking) { Text("تأیید") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
    )
}
