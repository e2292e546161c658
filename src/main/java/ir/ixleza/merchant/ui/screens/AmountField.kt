/*
 * Renders a single-line, centered, bold amount input that writes filtered digits back into a
 * shared string state and shows AmountSupportingText beneath it. The caller owns both the raw text
 * state and the numeric amountToman. The field edits the text state but only displays amountToman,
 * so the supporting text changes only when a new instance is built with a fresh amountToman.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.ui.Fmt

/**
 * The "Amount" outlined field with live toman-words supporting text. Reads/
 * writes the [amount] state.
 */
internal class AmountField(
    private val amount: MutableState<String>,
    private val amountToman: Long,
) {
    @Composable
    operator fun invoke() {
        OutlinedTextField(
            amount.value,
            {
                    // Every edit passes through Fmt.en, then non-digits are dropped and the rest
                    // truncated, so the state never holds more than 12 digits; a pasted 15-digit
                    // number keeps only its first 12.
                    text: String ->
                // Keep only digits, at most 12 of them
                amount.value =
                    Fmt
                        .en(text)
                        .filter { ch -> ch.isDigit() }
                        .take(12)
            },
            Modifier.fillMaxWidth(),
            textStyle =
                TextStyle(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum",
                    textAlign = TextAlign.Center,
                ),
            suffix = { Text("تومان") },
            supportingText = { AmountSupportingText(amountToman)() },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
}
