/*
 * Provides the shared screen building blocks so that screens draw their actions, messages and PIN
 * entry the same way. Both ixlezaGradient and the icon painter read BrandGradient, so the logo and
 * gradient surfaces always match. The two public banners differ only in the icon and colours they
 * pass to one private Banner. For PIN entry, NumPad reports each tap as an Int and PinDots draws
 * whatever count it is given, so the caller owns the typed digits and decides when a PIN is
 * complete. Of all these pieces, only the icon painter is remembered between recompositions.
 */
package ir.ixleza.merchant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.theme.IxlezaPrimary

// اجزای مشترک صفحه‌ها: دکمه، بنرها، حالت بارگذاری و خالی، لوگو، صفحه‌کلید رمز و نقطه‌های آن.

/** Brand gradient: the primary navy running to a lighter blue, top-start to bottom-end. */
private val BrandGradient = listOf(IxlezaPrimary, Color(0xFF2F5FA3))

/** The letter on the merchant logo and the app icon (کارنیلا). */
private const val LOGO_LETTER = "ک"

/** Fills the node with the brand gradient; clip first for rounded corners. */
fun Modifier.ixlezaGradient(): Modifier =
    this.background(Brush.linearGradient(BrandGradient, start = Offset.Zero, end = Offset.Infinite))

/**
 * The main action button. [outline] gives the lighter, bordered form for a secondary action.
 * While [loading], a spinner takes the icon's place and the button takes no clicks.
 */
@Composable
fun BrandButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    outline: Boolean = false,
) {
    // The shape and padding are shared by both button forms, so switching outline changes the look
    // but not the size.
    val shape = RoundedCornerShape(14.dp)
    val padding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    // One content lambda feeds both OutlinedButton and Button. A spinner replaces the icon while
    // loading, and the 8dp gap keeps the text in the same place either way.
    val content: @Composable () -> Unit = {
        if (loading) {
            // The spinner takes LocalContentColor, so it matches the text colour in the filled,
            // outlined and disabled states alike.
            CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // Loading also disables the button, so a second tap during a request does nothing.
    val clickable = enabled && !loading
    // The outline border is drawn at 0.6 alpha when tappable and fades to 0.2 when disabled or
    // loading.
    if (outline) {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 50.dp),
            enabled = clickable,
            shape = shape,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = if (clickable) 0.6f else 0.2f)),
            contentPadding = padding,
        ) { content() }
    } else {
        Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = 50.dp),
            enabled = clickable,
            shape = shape,
            contentPadding = padding,
        ) { content() }
    }
}

/** Red banner for an error message; shows nothing when there is no message. */
@Composable
fun ErrorBanner(message: String?) {
    // A null or blank message composes nothing, so callers can pass their error state
    // unconditionally, as AuthGate does.
    if (message.isNullOrBlank()) return
    Banner(message, Icons.Filled.ErrorOutline, MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.error)
}

/** Quiet banner for a note or hint. */
@Composable
fun InfoBanner(text: String) {
    // Unlike the error banner, only the icon takes the accent colour here; the text stays in the
    // muted onSurfaceVariant.
    Banner(text, Icons.Filled.Info, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun Banner(text: String, icon: ImageVector, accent: Color, textColor: Color) {
    // The background is the accent colour at 8% alpha, a faint wash of the icon's colour.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = accent.copy(alpha = 0.08f)) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(18.dp), accent)
            Spacer(Modifier.width(8.dp))
            Text(text, color = textColor, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/** A centred spinner with a line of text under it. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier, text: String = "در حال بارگذاری…") {
    // The 28dp vertical padding gives the spinner room when it stands in for a whole list.
    Box(modifier.fillMaxWidth().padding(vertical = 28.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(Modifier.size(28.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.5.dp)
            // A blank text shows the spinner alone, without the spacing gap under it.
            if (text.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}

/** Placeholder for an empty list or a failed load: icon in a soft circle, title, and a hint. */
@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String? = null) {
    // Title and subtitle are centre-aligned so that long hints wrap symmetrically under the icon.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon sits in a 64dp circle filled with surfaceVariant, which is the soft backdrop.
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(30.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(14.dp))
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // The subtitle and its 4dp gap appear only for a non-blank hint.
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

/** The merchant logo: the app icon (a solid rounded square with a letter) at [size]. */
@Composable
fun MerchantLogo(size: Dp = 72.dp, modifier: Modifier = Modifier) {
    // The same painter that draws the app icon is shown at the requested size, with a Persian
    // content description for accessibility.
    Image(rememberMerchantAppIconPainter(size), "پذیرنده کارنیلا", modifier.size(size))
}

/** The app icon as a painter of [size] square, drawn in Compose. */
@Composable
fun rememberMerchantAppIconPainter(size: Dp = 48.dp): Painter {
    // The size is converted to pixels with the current density; for example, 48dp at density 2.75
    // gives 132px.
    val px = with(LocalDensity.current) { size.toPx() }
    val measurer = rememberTextMeasurer()
    // The painter is keyed on the pixel size and the measurer, so a change of size or density
    // builds a new one, and otherwise the same instance is reused.
    return remember(px, measurer) { MerchantIconPainter(px, measurer) }
}

/**
 * The intrinsic size is a square of the requested pixels, but onDraw adapts to whatever bounds it
 * is finally drawn into.
 */
private class MerchantIconPainter(px: Float, private val measurer: TextMeasurer) : Painter() {
    override val intrinsicSize = Size(px, px)

    override fun DrawScope.onDraw() {
        // The icon is kept square and centred in any bounds; for example, 100×60 gives a side of
        // 60 at (20, 0) and a corner radius of 16.8.
        val side = size.minDimension
        val topLeft = Offset((size.width - side) / 2f, (size.height - side) / 2f)
        // The gradient runs corner to corner across the square itself rather than across the whole
        // canvas.
        drawRoundRect(
            brush = Brush.linearGradient(BrandGradient, start = topLeft, end = topLeft + Offset(side, side)),
            topLeft = topLeft,
            size = Size(side, side),
            cornerRadius = CornerRadius(side * 0.28f),
        )
        // The letter's font size is half the side, converted to sp with the draw scope's density;
        // it is measured again on every draw.
        val layout = measurer.measure(
            LOGO_LETTER,
            TextStyle(color = Color.White, fontSize = (side * 0.5f).toSp(), fontWeight = FontWeight.ExtraBold),
        )
        // The text is centred by its measured layout box, which includes line spacing, not by the
        // glyph's ink bounds.
        drawText(
            layout,
            topLeft = Offset(
                (size.width - layout.size.width) / 2f,
                (size.height - layout.size.height) / 2f,
            ),
        )
    }
}

/**
 * Digit pad: 1–9, then [footerStart] (or an empty cell), 0 and backspace. [onDigit] gets the digit,
 * or -1 for backspace.
 */
@Composable
fun NumPad(onDigit: (Int) -> Unit, enabled: Boolean = true, footerStart: (@Composable () -> Unit)? = null) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys are numbered d = row * 3 + col, which gives 1–9 in reading order; row 2, col 1, for
        // example, is 7.
        for (row in 0 until 3) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (col in 1..3) {
                    val d = row * 3 + col
                    // Each label is drawn with Fmt.fa while onDigit receives the plain Int.
                    NumKey(enabled, { onDigit(d) }) { Text(Fmt.fa(d), fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This cell has the same weight and height as a key, so 0 and backspace stay in the
            // second and third columns even when footerStart is null.
            Box(Modifier.weight(1f).height(56.dp), contentAlignment = Alignment.Center) { footerStart?.invoke() }
            NumKey(enabled, { onDigit(0) }) { Text(Fmt.fa(0), fontSize = 22.sp, fontWeight = FontWeight.Bold) }
            // Backspace reports -1, so one callback serves both digits and deletion.
            NumKey(enabled, { onDigit(-1) }) {
                Icon(Icons.AutoMirrored.Outlined.Backspace, "پاک کردن", Modifier.size(22.dp))
            }
        }
    }
}

@Composable
private fun RowScope.NumKey(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Weight 1f inside RowScope gives three equal keys per row. Clipping comes before background
    // and clickable so that both the fill and the press ripple follow the rounded corners.
    Box(
        Modifier
            .weight(1f)
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** [total] dots, the first [count] filled; red when [error]. */
@Composable
fun PinDots(count: Int, total: Int = 4, error: Boolean = false) {
    // Filled and outline colours come from one base colour, so error turns every dot red at once.
    val color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(total) { i ->
            val filled = i < count
            // Empty dots keep only their outline, drawn at 40% alpha.
            Box(
                Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(if (filled) color else Color.Transparent)
                    .border(1.5.dp, if (filled) color else color.copy(alpha = 0.4f), CircleShape),
            )
        }
    }
}

/** Dialog for a wrong PIN, or for a PIN locked after too many tries when [locked]. */
@Composable
fun PinErrorDialog(message: String, locked: Boolean, onDismiss: () -> Unit) {
    // locked chooses between the lock icon with a temporary-lock title and the error icon with a
    // wrong-PIN title. The only button and an outside tap both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(if (locked) Icons.Filled.Lock else Icons.Filled.ErrorOutline, null, tint = MaterialTheme.colorScheme.error)
        },
        title = { Text(if (locked) "رمز موقتاً قفل شد" else "رمز نادرست است", fontWeight = FontWeight.Bold) },
        text = { Text(message, fontSize = 13.sp, lineHeight = 20.sp) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("متوجه شدم") } },
    )
}

/** Section heading with an optional trailing slot (e.g. a "see all" link) at the far end. */
@Composable
fun SectionTitle(title: String, trailing: (@Composable () -> Unit)? = null) {
    // The title takes weight 1f, which pushes the optional trailing slot to the far end of the
    // row.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        trailing?.invoke()
    }
}
