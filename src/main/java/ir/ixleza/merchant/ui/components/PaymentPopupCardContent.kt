package ir.ixleza.merchant.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.LocalTextStyle

/** Copies the payer's card number on tap. */
private class PaymentPopupCardContent(
    private val clipboard: ClipboardManager,
    private val card: String,
    private val ctx: Context,
) : @Composable () -> Unit {
    /**
     * Lays out a label column and a copy button in a single row, with the button at the end.
     */
    @Composable override fun invoke() {
        Row(
            Modifier.padding(14.dp, 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight 1 gives the column all leftover width, which pushes the copy button to the
            // row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("پرداخت کاربر", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
                // Forces left-to-right direction so the card digits keep their order inside a
                // right-to-left layout.
                Text(
                    payerCardLabel(card),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
                )
            }
            // Clip comes before background so the tint follows the rounded corners. Clickable
            // comes before padding so the padding is inside the tap area.
            Text(
                "کپی",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.07f))
                    .clickable {
                        // Copies the raw card value passed in, not the text shown by
                        // payerCardLabel.
                        clipboard.setText(AnnotatedString(card))
                        Toast.makeText(ctx, "شماره کارت پرداخت‌کننده کپی شد", Toast.LENGTH_SHORT).show()
                    }
                    .padding(8.dp, 5.dp),
            )
        }
    }
}
