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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.ui.Fmt

/**
 * تأیید رمز پیش از جابه‌جایی پول. دکمهٔ تأیید فقط با رمز چهاررقمی فعال است و رمز را به [onConfirm]
 * می‌دهد؛ بستن پنجره [onDismiss] است.
 */
@Composable
fun AuthGate(title: String, message: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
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
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(pin) }, enabled = pin.length == 4) { Text("تأیید") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
    )
}
