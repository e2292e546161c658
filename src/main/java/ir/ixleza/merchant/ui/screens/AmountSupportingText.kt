/*
 * Picks the supporting line for the amount field from the amount passed in. A positive value shows
 * its worded form in the success color, and zero or a negative value shows a fixed hint in the
 * surface-variant color.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.theme.ixlezaSuccess

/**
 * Supporting text under the amount field.
 */
internal class AmountSupportingText(
    private val amountToman: Long,
) {
    @Composable
    operator fun invoke() {
        if (amountToman > 0) {
            // The amount is multiplied by ten before wording, so 1500 reaches Fmt.tomanWords as
            // "15000".
            Text(
                Fmt.tomanWords((amountToman * 10).toString()),
                color = ixlezaSuccess,
                fontSize = 10.5.sp,
            )
        } else {
            Text(
                "\u0645\u0628\u0644\u063a \u0631\u0627 \u0628\u0647 \u062a\u0648\u0645\u0627\u0646 \u0648 \u0641\u0642\u0637 \u0628\u0627 \u0631\u0642\u0645 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp,
            )
        }
    }
}
