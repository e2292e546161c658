/*
 * Renders the Sheba entry field and normalizes each edit before it reaches shared state. A change
 * goes through Fmt.en, is reduced to digits, capped at 24, and stored in both sheba and
 * fieldValue, while earlier verification results are reset. Editing is disabled while verifying is
 * true, and the error state shows only at 24 digits with a failed checksum.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.ui.Fmt

@Composable
fun ShebaField(digits: String, checksumOk: Boolean, fieldValue: MutableState<TextFieldValue>, verifying: MutableState<Boolean>, sheba: MutableState<String>, verified: MutableState<String?>, ownerName: MutableState<String>, bankName: MutableState<String?>) {
    // The handler is remembered without keys, so it keeps the state objects from the first
    // composition.
    OutlinedTextField(
        fieldValue.value,
        remember<(TextFieldValue) -> Unit> {
            { tf ->
                val en = Fmt.en(tf.text).filter { it.isDigit() }.take(24)
                // Non-digits are dropped after Fmt.en, and a 30-digit paste keeps only its first
                // 24.
                sheba.value = en
                // The field shows what was kept, with the caret where the edit left it.
                fieldValue.value = tf.copy(text = en)
                // Any edit clears the earlier ownership result, so it never stays attached to
                // different digits.
                verified.value = null; ownerName.value = ""; bankName.value = null
            }
        },
        Modifier.fillMaxWidth(),
        enabled = !verifying.value,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        isError = digits.length == 24 && !checksumOk,
        textStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontFeatureSettings = "tnum", textAlign = TextAlign.Center),
        singleLine = true,
        label = { Text("شمارهٔ شبا (۲۴ رقم)") },
        supportingText = { ShebaDigitsHint(digits, checksumOk) }
    )
}
