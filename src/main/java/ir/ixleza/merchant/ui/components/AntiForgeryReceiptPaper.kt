/*
 * Renders one receipt as a bordered card. The top shows the rail label and the amount, in figures
 * and in words. Below it, between two dividers, PaperRow lays out each label and value, and party
 * builds the payer and payee values. At the bottom sits a signature panel whose tint and text
 * depend only on whether sig is null, so an empty signature string still gets the green signed
 * panel. Nothing here holds state; every recomposition redraws from receipt and sig alone.
 */
package ir.ixleza.merchant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.Receipt
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.TxnUi
import ir.ixleza.merchant.ui.theme.signGreen

/**
 * کاغذ رسید رسمی: مبلغ به عدد و حروف، طرفین، زمان، شماره سند و توضیحات، و در پایین اثر امضای رسید
 * ([sig]) که با لینک استعلام سنجیده می‌شود. بی‌امضا، رسید «استعلام‌نشدنی» نشان داده می‌شود.
 */
@Composable
fun AntiForgeryReceiptPaper(receipt: Receipt, sig: String?) {
    // The card fills the width, and its 1dp outlineVariant border is drawn by Surface along the
    // same 16dp rounded shape.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // Centre alignment applies to the header and amount lines; the rows below fill the width,
        // so they still span edge to edge.
        Column(Modifier.padding(horizontal = 16.dp, vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("رسید رسمی کارنیلا", fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            // The transfer rail is turned into a display label by TxnUi.railLabel and shown muted
            // under the title.
            Text(TxnUi.railLabel(receipt.rail), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Spacer(Modifier.height(14.dp))
            // The amount goes to Fmt.toman as it is, while the words line below substitutes "0"
            // when it is null.
            Text("${Fmt.toman(receipt.amount)} تومان", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            // The spelled-out amount is centred so that a long wording wraps evenly under the
            // figure.
            Text(
                Fmt.tomanWords(receipt.amount ?: "0"),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))
            // The two dividers frame the detail rows, so an omitted description row leaves the
            // lower divider directly under the document number.
            PaperDivider()
            // party joins the non-blank name and code; for example, a name with no code shows the
            // name alone, and both missing shows a dash.
            PaperRow("پرداخت‌کننده", party(receipt.payerName, receipt.payerIxlezaCode))
            PaperRow("دریافت‌کننده", party(receipt.payeeName, receipt.payeeIxlezaCode))
            // A null creation time shows a dash; otherwise the Jalali date and the clock time are
            // joined by an em dash.
            PaperRow("زمان", receipt.createdAt?.let { "${Fmt.jalaliDate(it)} — ${Fmt.clockFa(it)}" } ?: "—")
            // The reference is passed through Fmt.en and forced left-to-right, so its characters
            // keep their order inside the right-to-left layout.
            PaperRow("شماره سند", Fmt.en(receipt.reference), ltr = true)
            // Null or blank descriptions add no row at all rather than an empty one.
            receipt.description?.takeIf { it.isNotBlank() }?.let { PaperRow("توضیحات", it) }
            PaperDivider()
            Spacer(Modifier.height(10.dp))
            // Only the ends of the signature are shown; the full value goes in the verify link.
            Box(
                Modifier.fillMaxWidth()
                    .background(
                        (if (sig != null) signGreen else MaterialTheme.colorScheme.error).copy(alpha = 0.07f),
                        RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The signed branch stacks the verified label over the shortened signature; the
                // panel background above was already tinted green by the same null test.
                if (sig != null) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("✓ رسید امضاشده — قابل استعلام", color = signGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // A 64-character signature shows as its first 10 characters, an ellipsis and
                    // its last 10, 21 in all; 20 characters or fewer are shown whole. Monospace
                    // and left-to-right keep the characters legible and in order.
                    Text(
                        if (sig.length > 20) "${sig.take(10)}…${sig.takeLast(10)}" else sig,
                        fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
                    )
                } else {
                    // An unsigned receipt gets a single error-coloured line saying it has no
                    // signature and cannot be verified.
                    Text("این رسید امضا ندارد و قابل استعلام نیست", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
                }
            }
        }
    }
}

/** Name and wallet code of one side; "—" when both are missing. */
private fun party(name: String?, code: String?): String =
    listOfNotNull(name?.takeIf { it.isNotBlank() }, code?.takeIf { it.isNotBlank() }?.let(Fmt::en))
        .joinToString(" — ").ifEmpty { "—" }

/**
 * Lays out one detail row: the label takes weight 1f and absorbs the spare width, so the value
 * sits at the far end sized to its text. Top alignment keeps the label level with the first line
 * of a value that wraps, and ltr forces left-to-right direction for values such as the document
 * number.
 */
@Composable
private fun PaperRow(label: String, value: String, ltr: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
        Text(
            value, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
            style = if (ltr) LocalTextStyle.current.copy(textDirection = TextDirection.Ltr) else LocalTextStyle.current,
        )
    }
}

/**
 * Draws a 1dp full-width rule in outlineVariant at half alpha, lighter than the card border.
 */
@Composable
private fun PaperDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)))
}
