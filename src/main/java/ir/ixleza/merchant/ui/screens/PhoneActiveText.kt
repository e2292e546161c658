/*
 * Shows one small caption in the theme's onSurfaceVariant color saying the PIN is active, naming
 * the phone passed through Fmt.fa when it is not blank and leaving the phone out otherwise.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.ui.Fmt

internal class PhoneActiveText(private val phone: String) {
    @Composable
    operator fun invoke() {
        Text(
            if (phone.isNotBlank())
                "پین شما برای ${Fmt.fa(phone)} فعال است"
            else
                "پین شما فعال است",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
        )
    }
}
