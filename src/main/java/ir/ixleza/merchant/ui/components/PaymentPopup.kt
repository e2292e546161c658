/*
 * Shows an animated receipt dialog for one payment and can build it from a transaction reference
 * alone. PaymentPopup takes the payment fields it already knows and starts a detail lookup by
 * reference that fills only the fields still null. It animates the dialog in and passes everything
 * to PaymentPopupBody, which stacks a header, the amount, a copyable payer card and the document
 * rows. PaymentDocByRef takes just a reference, waits on paymentDetail, and shows a spinner, a
 * failure dialog or the full PaymentPopup. paymentDetail returns the transaction only when callApi
 * yields ApiOutcome.Ok and null for any other outcome.
 */
package ir.ixleza.merchant.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.TxnDetail
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.TxnUi
import ir.ixleza.merchant.ui.theme.signGreen

/** پنجرهٔ بزرگ و انیمه‌دار «رسید پرداخت». */
@Composable
fun PaymentPopup(
    amount: Long?,
    payerCard: String?,
    reference: String?,
    createdAtIso: String?,
    rail: String?,
    status: String?,
    payeeCard: String?,
    description: String?,
    onClose: () -> Unit,
) {
    // The context and clipboard are read here during composition and passed down, because the copy
    // button's click handler needs them to set the text and show a toast.
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // ورود: scale + alpha با bounce ملایم.
    var shown by remember { mutableStateOf(false) }
    // The effect runs once, after the first composition, so the first frame uses the hidden
    // targets (scale 0.86, alpha 0) and flipping shown then animates toward the visible ones.
    LaunchedEffect(Unit) { shown = true }
    // استعلام جزئیات (پذیرنده/بابت) برحسب شناسهٔ تراکنش؛ فقط جاهای خالیِ پارامترها را پر می‌کند.
    var extras by remember { mutableStateOf<TxnDetail?>(null) }
    // The effect is keyed on reference and restarts when it changes; a null or blank reference
    // returns early, so on first show extras stays null and every field keeps its passed value.
    LaunchedEffect(reference) {
        if (reference.isNullOrBlank()) return@LaunchedEffect
        // The network call runs on the IO dispatcher; a null result leaves each extras fallback
        // below yielding null.
        extras = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { paymentDetail(reference) }
    }
    // A damping ratio below 1 lets the scale overshoot 1 slightly before settling, which gives the
    // soft bounce on entry.
    val scale by animateFloatAsState(
        targetValue = if (shown) 1f else 0.86f,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 380f),
        label = "payPopScale",
    )
    // The 160 ms fade ends well before the spring settles, so the dialog is opaque while it is
    // still bouncing.
    val alphaV by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(160),
        label = "payPopAlpha",
    )
    val tr = rememberInfiniteTransition(label = "payPopLive")
    // Alpha for the live dot runs from 0.35 to 1 over 900 ms, then back again, for as long as the
    // popup stays composed.
    val blink by tr.animateFloat(0.35f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "payPopLiveDot")
    // A null amount is shown as 0. The toman figure uses integer division, so the last rial digit
    // is dropped: 125,005 rial becomes 12,500 toman.
    val amountRial = amount ?: 0L
    val amountToman = amountRial / 10
    // Turning off the platform default width lets fillMaxWidth with 14 dp side padding set the
    // dialog's width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Scale and alpha go through graphicsLayer, so the animation changes only drawing and
        // never re-measures the receipt.
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 6.dp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp)
                .graphicsLayer { scaleX = scale; scaleY = scale; alpha = alphaV },
        ) {
            // Passed values always win, and extras only fills nulls. For example, a passed status
            // of "x" stays even if the lookup returns another one. Amount, payer card, reference
            // and time never come from extras.
            PaymentPopupBody(
                blink, createdAtIso, onClose, amountRial, amountToman, payerCard, clipboard, ctx, reference,
                payeeCard ?: extras?.payeeCodeSnapshot, rail ?: extras?.rail, status ?: extras?.status,
                description ?: extras?.description,
            )
        }
    }
}

// ── بدنهٔ پاپ‌آپ ─────────────────────────────────────────────────────────────

private fun payerCardLabel(card: String): String =
    if ("•" in card || card.startsWith("حساب")) card else Fmt.panGrouped(card)

/**
 * The label takes all spare width through weight(1f), so the value sits at the row's end at its
 * natural width; mono only adds 0.8 sp letter spacing.
 */
@Composable
private fun DocRow(label: String, value: String, mono: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
        Text(
            value, fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = if (mono) 0.8.sp else 0.sp,
        )
    }
}

@Composable
private fun DocDivider() {
    // A 1 dp line in the outline color at 40% alpha that separates document rows.
    Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)))
}

/**
 * سربرگ با نقطهٔ زندهٔ چشمک‌زن و ساعت، مبلغ به تومان و ریال، کارت پرداخت‌کننده با کپی،
 * ردیف‌های سند و دکمهٔ بستن.
 */
@Composable
private fun PaymentPopupBody(
    blink: Float,
    createdAtIso: String?,
    onClose: () -> Unit,
    amountRial: Long,
    amountToman: Long,
    payerCard: String?,
    clipboard: ClipboardManager,
    ctx: Context,
    reference: String?,
    payeeCard: String?,
    rail: String?,
    status: String?,
    description: String?,
) {
    Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The dot's alpha follows the infinite blink value from PaymentPopup, which makes it
            // pulse.
            Box(Modifier.size(8.dp).clip(CircleShape).background(signGreen.copy(alpha = blink)))
            Spacer(Modifier.width(6.dp))
            Text("پرداخت جدید دریافت شد", color = signGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The clock is shown only when a timestamp exists; otherwise the title, through its
            // weight, takes the whole row.
            if (createdAtIso != null) Text(Fmt.clockFa(createdAtIso), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text("${Fmt.group(amountToman)} تومان", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text("${Fmt.group(amountRial)} ریال", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        Spacer(Modifier.height(14.dp))
        // The card block is skipped for a null or blank card, together with its spacer, so the
        // details box moves up.
        if (!payerCard.isNullOrBlank()) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
                PaymentPopupCardContent(clipboard, payerCard, ctx)
            }
            Spacer(Modifier.height(10.dp))
        }
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // The details get the same payerCard; there only null turns into a dash, and a blank
            // string still goes through payerCardLabel.
            PaymentPopupDetailsContent(reference, payerCard, payeeCard, rail, status, description, createdAtIso)
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("بستن", fontWeight = FontWeight.Bold) }
    }
}

/**
 * Copies the payer's card number on tap.
 * Lays out a label column and a copy button in a single row, with the button at the end.
 */
@Composable
private fun PaymentPopupCardContent(
    clipboard: ClipboardManager,
    card: String,
    ctx: Context,
) {
    Row(
        Modifier.padding(14.dp, 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("پرداخت کاربر", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
            // Forcing left-to-right direction keeps the card's digits and separators in reading
            // order inside the right-to-left layout.
            Text(
                payerCardLabel(card),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
            )
        }
        Text(
            "کپی",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.07f))
                .clickable {
                    // The raw card string is copied, not the grouped or masked label shown above
                    // it.
                    clipboard.setText(AnnotatedString(card))
                    Toast.makeText(ctx, "شماره کارت پرداخت‌کننده کپی شد", Toast.LENGTH_SHORT).show()
                }
                .padding(8.dp, 5.dp),
        )
    }
}

/** Doc-style detail rows of the payment. */
@Composable
private fun PaymentPopupDetailsContent(
    reference: String?,
    payerCard: String?,
    payeeCard: String?,
    rail: String?,
    status: String?,
    description: String?,
    createdAtIso: String?,
) {
    Column(Modifier.padding(12.dp, 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A missing reference shows a dash instead of dropping the row, so the document layout
        // stays the same.
        DocRow("شماره سند", reference?.let(Fmt::en) ?: "—", mono = true)
        DocDivider()
        DocRow("کارت پرداخت‌کننده", payerCard?.let(::payerCardLabel) ?: "—", mono = true)
        DocDivider()
        // The store card row and its divider appear only for a non-blank value, which avoids an
        // empty row and a doubled divider.
        payeeCard?.takeIf { it.isNotBlank() }?.let {
            DocRow("کارت فروشگاه", Fmt.en(it), mono = true)
            DocDivider()
        }
        // A null rail still goes through railLabel, so its default label comes from there, not
        // from the dash.
        DocRow("نوع سند", TxnUi.railLabel(rail))
        DocDivider()
        // A null status shows a fixed success label, not a dash; any other value goes through
        // TxnUi.statusLabel.
        DocRow("وضعیت", status?.let(TxnUi::statusLabel) ?: "موفق")
        // Each optional description row brings its own leading divider, so when it is absent the
        // dividers don't stack up.
        if (!description.isNullOrBlank()) {
            DocDivider(); DocRow("توضیحات", description)
        }
        DocDivider()
        // The date and clock are both derived from the same timestamp and joined with a dash; with
        // no timestamp the whole value is a dash.
        DocRow(
            "زمان ثبت",
            createdAtIso?.let { "${Fmt.jalaliDate(it)} — ${Fmt.clockFa(it)}" } ?: "—",
        )
    }
}

/**
 * باز کردن گشایشگر رسید با تنها شناسهٔ تراکنش.
 * جزئیات کامل را از استعلام پشتیبان می‌گیرد و همان رسید را نمایش می‌دهد.
 */
@Composable
fun PaymentDocByRef(reference: String, onClose: () -> Unit) {
    // These two fields form three states: loading (null, false), failed (true), and loaded
    // (non-null).
    var det by remember { mutableStateOf<TxnDetail?>(null) }
    var failed by remember { mutableStateOf(false) }
    // A new reference cancels the earlier lookup, so only its own result is shown.
    LaunchedEffect(reference) {
        // Resetting both fields first means a new reference shows the spinner, not the previous
        // receipt or error.
        det = null; failed = false
        det = paymentDetail(reference)
        // Any null from paymentDetail, whatever the cause, puts the dialog into the failure state.
        if (det == null) failed = true
    }
    // Copying into a local val allows a smart cast, which the delegated det property can't get.
    val d = det
    if (failed) {
        Dialog(onDismissRequest = onClose) {
            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("دریافت جزئیات تراکنش ناموفق بود.", fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                    TextButton(onClick = onClose) { Text("بستن") }
                }
            }
        }
    } else if (d != null) {
        // An amount string that isn't numeric becomes null and is shown as 0. The time prefers
        // completedAt over createdAt. PaymentPopup will start its own lookup for this reference,
        // which can only fill fields still null here.
        PaymentPopup(
            amount = d.amount.toLongOrNull(),
            payerCard = d.payerCodeSnapshot,
            reference = d.reference,
            createdAtIso = d.completedAt ?: d.createdAt,
            rail = d.rail,
            status = d.status,
            payeeCard = d.payeeCodeSnapshot,
            description = d.description,
            onClose = onClose,
        )
    } else {
        // The loading dialog uses the same dismiss callback, so the user can close it before the
        // lookup ends.
        Dialog(onDismissRequest = onClose) {
            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.fillMaxWidth().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    androidx.compose.material3.CircularProgressIndicator(strokeWidth = 2.5.dp)
                    Spacer(Modifier.height(10.dp))
                    Text("در حال بازیابی رسید…", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** جزئیات یک تراکنش برحسب شناسه؛ null در هر خطا. */
suspend fun paymentDetail(reference: String): TxnDetail? =
    (callApi { ServiceLocator.api.transaction(reference) } as? ApiOutcome.Ok)?.data?.transaction
