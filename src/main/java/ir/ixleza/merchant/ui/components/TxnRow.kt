/*
 * Renders one transaction as a tappable list row with a direction icon, a title line with optional
 * status chips, a note-and-time subtitle and an amount column at the end. The row first classifies
 * the entry as credit, debit or neither. That single choice drives the icon, its tint and
 * background, the amount sign and the amount colour. Title text comes from TxnUi.formalTitle, and
 * times and amounts are formatted by Fmt. StatusChip is the small tinted label used for the
 * pending and failed statuses.
 */
package ir.ixleza.merchant.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.SouthWest
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.Txn
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.TxnUi
import ir.ixleza.merchant.ui.theme.SignAmber
import ir.ixleza.merchant.ui.theme.signGreen
import ir.ixleza.merchant.ui.theme.SignRed

// ردیف تراکنش: آیکون جهت + عنوان + یادداشت + ساعت، و در سمت دیگر مبلغ با مانده یا شماره پیگیری.
// کردیت: سبز، دبیت: مبلغ قرمز با آیکون خنثی.
@Composable
fun TxnRow(t: Txn, onClick: () -> Unit, highlighted: Boolean = false) {
    // Only an explicit "CREDIT" direction counts as credit, and there is no fallback on type for
    // it.
    val credit = t.entryDirection == "CREDIT"
    // A null direction falls back to the type, so a MERCHANT_PURCHASE with no direction is a
    // debit. Any other unmatched direction leaves both flags false and the row neutral.
    val debit = t.entryDirection == "DEBIT" || (t.entryDirection == null && t.type == "MERCHANT_PURCHASE")

    // Clipping before background and clickable keeps both the highlight and the click ripple
    // inside the 12dp rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            // پس‌زمینهٔ سبز فقط برای ردیفِ تازه
            .background(if (highlighted) signGreen.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // آیکون جهت با پس‌زمینهٔ نرم
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    when {
                        credit -> signGreen.copy(alpha = 0.07f)
                        // Debit and neutral rows share the same soft background, and only credit
                        // is tinted green.
                        debit -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // Neutral rows also get the outgoing arrow, because only credit picks SouthWest.
            Icon(
                if (credit) Icons.Filled.SouthWest else Icons.Filled.NorthEast, null,
                Modifier.size(18.dp),
                tint = when {
                    credit -> signGreen
                    debit -> MaterialTheme.colorScheme.onSurfaceVariant
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        }
        Spacer(Modifier.width(10.dp))
        // The weight gives this column all the leftover width, so the amount column stays pinned
        // at the end of the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weighting the one-line title leaves room for the badge and chip after it, so
                // they are not pushed off the row.
                Text(TxnUi.formalTitle(t), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, modifier = Modifier.weight(1f))
                if (highlighted) {
                    Spacer(Modifier.width(6.dp))
                    Text("● تازه", fontSize = 9.sp, color = signGreen,
                        fontWeight = FontWeight.Bold)
                }
                // Only PENDING and FAILED get a chip, so COMPLETED and any other status show none.
                if (t.status == "PENDING") {
                    Spacer(Modifier.width(6.dp))
                    StatusChip("در انتظار", SignAmber)
                } else if (t.status == "FAILED") {
                    Spacer(Modifier.width(6.dp))
                    StatusChip("ناموفق", SignRed)
                }
            }
            // زیرعنوان: یادداشت (حداکثر ۲۸ حرف) و ساعت
            val subtitle = buildList {
                // A null or blank note is dropped, so no empty part appears before the separator.
                // A 40-character note keeps only its first 28 characters.
                if (!t.description.isNullOrBlank()) add(t.description.take(28))
                // The completion time is preferred, with creation time as the fallback for rows
                // that have no completedAt.
                add(Fmt.clockFa(t.completedAt ?: t.createdAt))
            }.joinToString(" · ")
            if (subtitle.isNotBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp,
                maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                (if (credit) "+" else if (debit) "−" else "") + Fmt.toman(t.amount),
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                color = when {
                    credit -> signGreen
                    debit -> SignRed
                    else -> MaterialTheme.colorScheme.onSurface
                }
            )
            // زیر مبلغ: مانده پس از تراکنشِ کامل‌شده، وگرنه شماره پیگیری
            val amountSubtitle = when {
                // The balance is shown only for COMPLETED rows. Otherwise the reference is shown,
                // and if both are blank, amountSubtitle stays empty and no text is drawn.
                !t.balanceAfter.isNullOrBlank() && t.status == "COMPLETED" ->
                    "مانده " + Fmt.toman(t.balanceAfter)
                // This branch is reached for rows that are not completed, or for completed rows
                // that have no balance.
                !t.reference.isNullOrBlank() -> t.reference
                else -> ""
            }
            if (amountSubtitle.isNotBlank()) Text(amountSubtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.5.sp)
        }
    }
}

@Composable
fun StatusChip(text: String, color: Color) {
    // The fill is the same colour at 10% alpha, so the chip text and background share one hue.
    Surface(shape = RoundedCornerShape(5.dp), color = color.copy(alpha = 0.1f)) {
        Text(text, modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
            color = color, fontSize = 9.sp, fontWeight = FontWeight.Medium)
    }
}
