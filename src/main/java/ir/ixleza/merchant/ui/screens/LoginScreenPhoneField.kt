/*
 * Draws the login phone input bound to caller-owned MutableState. Each edit is normalized and
 * written back to phone, and the field is disabled while loading is true, so the screen reads the
 * cleaned number straight from phone.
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

@Composable
fun LoginScreenPhoneField(phone: MutableState<String>, loading: MutableState<Boolean>) {
    val phoneKeyboard = KeyboardOptions(keyboardType = KeyboardType.Phone)
    // tnum asks for tabular figures, so every digit has the same width and the centered number
    // does not shift sideways while typing.
    val phoneTextStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum", textAlign = TextAlign.Center)
    // The filter and take(11) turn a Fmt.en result such as "0912 345-67890" into "09123456789".
    OutlinedTextField(
        value = phone.value,
        // Normalize to Latin digits, keep digits only, at most 11
        onValueChange = { v -> phone.value = Fmt.en(v).filter { it.isDigit() }.take(11) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        enabled = !loading.value,
        label = { Text("شماره موبایل") },
        placeholder = { Text("09xxxxxxxxx") },
        keyboardOptions = phoneKeyboard,
        textStyle = phoneTextStyle,
    )
}
