/*
 * Draws a wallet card for a store as a Compose composable, with the balance, a grouped card
 * number, the store name, the membership date and a tappable QR tile. The outer Box stacks its
 * children in order: first a canvas of gold rings and dots, then a light-to-dark overlay, then the
 * content column on top. The QR tile's size is worked out from the space left in the middle band.
 * The private helpers CardQrTile, EmvChip and ContactlessWaves each draw one piece of the card.
 * The only outward actions are copying the card number to the clipboard and calling onQr.
 */
package ir.ixleza.merchant.ui.components

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.theme.GoldFoil1
import ir.ixleza.merchant.ui.theme.GoldFoil2
import ir.ixleza.merchant.ui.theme.GoldFoil3
import ir.ixleza.merchant.ui.theme.GoldFoil4
import ir.ixleza.merchant.ui.theme.IxlezaGoldDot

/**
 * کارت بانکی نمایشی کیف پول فروشگاهی: موجودی، شماره کارت، نام فروشگاه و QR پرداخت.
 *
 * نسبت 1.586، گرادیان قطری + حلقه‌های بیضوی طلایی، با یک QR داخلی واقعی.
 */
@Composable
fun MerchantBankCard(
    balanceRial: String?,
    cardNumber: String?,
    holderName: String,
    memberSinceIso: String?,
    qrContent: String?,
    onQr: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context and clipboard are read here in composable scope, because the clickable lambda
    // below cannot read composition locals itself, so it captures them.
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The same shape is used for both clip and border, so the border follows the rounded corners
    // that the clip cuts.
    val cardShape = RoundedCornerShape(18.dp)

    // The clip comes before background, so the gradient and every child drawn later are cut to the
    // rounded corners. An end of Offset.Infinite runs the gradient diagonally to the far corner of
    // whatever size the box gets.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1.586f)
            .clip(cardShape)
            .border(1.dp, Color(0x24FFFFFF), cardShape)
            .background(
                Brush.linearGradient(
                    colors = listOf(Color(0xFF117063), Color(0xFF0B4F47), Color(0xFF093F39)),
                    start = Offset.Zero,
                    end = Offset.Infinite,
                )
            ),
    ) {
        // --- الگوی حلقه‌های طلایی زمینه ---
        // مختصات روی شبکهٔ 400×252 تعریف و با مقیاس جداگانهٔ افقی/عمودی به اندازهٔ کارت برده می‌شوند.
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // Because aspectRatio pins the card to 1.586, sx and sy stay almost equal, so the
            // "ovals" draw as near-circles. A 400px-wide card is about 252.2px high, giving sx = 1
            // and sy ≈ 1.0009.
            val sx = w / 400f  // مقیاس افقی
            val sy = h / 252f  // مقیاس عمودی (نسبت 1.586 ≈ 400×252)
            // حلقه‌های متحدالمرکز گوشهٔ بالا
            for (i in 0..12) {
                // d is exactly half the ring's size (60 + 52i = 2 × (30 + 26i)), so topLeft =
                // centre − d keeps every ring centred on grid point (342, −34). i = 0 gives d = 30
                // and size 60; i = 12 gives d = 342 and size 684. The centre sits above the top
                // edge, so only the lower arcs show.
                val d = 30f + i * 26f
                drawOval(
                    color = IxlezaGoldDot.copy(alpha = 0.1f),
                    topLeft = Offset(342f * sx - d * sx, (-34f) * sy - d * sy),
                    size = Size((60f + i * 52f) * sx, (60f + i * 52f) * sy),
                    style = Stroke(width = 0.6.dp.toPx()),
                )
            }
            // حلقه‌های گوشهٔ پایین؛ مرکز بیرون از کارت است تا فقط بخشی از حلقه‌ها دیده شود.
            for (i in 0..10) {
                // Same half-size rule: 52 + 48i = 2 × (26 + 24i), centred on (−26, 292), left of
                // and below the 400×252 grid. The clip hides everything outside the card, and the
                // largest ring (i = 10, d = 266) reaches well past the middle.
                val d = 26f + i * 24f
                drawOval(
                    color = IxlezaGoldDot.copy(alpha = 0.08f),
                    topLeft = Offset((-26f) * sx - d * sx, (292f) * sy - d * sy),
                    size = Size((52f + i * 48f) * sx, (52f + i * 48f) * sy),
                    style = Stroke(width = 0.6.dp.toPx()),
                )
            }
            // حلقه‌های کم‌رنگ مرکز کارت
            for (i in 0..8) {
                // These rings are centred on the real card centre (w/2, h/2) and not on a grid
                // point. 80 + 68i = 2 × (40 + 34i), so the last one (i = 8, d = 312) is wider than
                // the card and shows only as clipped arcs.
                val d = 40f + i * 34f
                drawOval(
                    color = Color.White.copy(alpha = 0.045f),
                    topLeft = Offset(w / 2f - d * sx, h / 2f - d * sy),
                    size = Size((80f + i * 68f) * sx, (80f + i * 68f) * sy),
                    style = Stroke(width = 0.5.dp.toPx()),
                )
            }
            // نقاط ظریف زمینه با گام 20dp
            val dotStep = 20.dp.toPx()
            // Dots run in a grid of columns and rows, one dotStep apart.
            val dotR = 0.5.dp.toPx()
            // Both loops start at dotStep and stop while strictly below the edge, so no dot lands
            // on any of the four borders. With w = 300px and a 50px step, columns fall at 50, 100,
            // 150, 200 and 250: five in all.
            var gx = dotStep; while (gx < w) {
                var gy = dotStep; while (gy < h) {
                    drawCircle(IxlezaGoldDot.copy(alpha = 0.025f), radius = dotR, center = Offset(gx, gy))
                    gy += dotStep
                }
                gx += dotStep
            }
        }

        // --- light sweep ---
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.White.copy(alpha = 0.06f),
                    0.45f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.30f),
                )
            )
        )

        // --- محتوا ---
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // --- سربرگ: عنوان برند + دامنه ---
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // weight(1f) gives the title column all the width that is left, so the domain text
                // on the other side keeps its natural width and stays at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(
                        "پذیرنده کیف پول الکترونیکی نمونه",
                        color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        "صندوق فروشگاهی",
                        color = Color(0x99FFFFFF), fontSize = 8.sp,
                    )
                }
                Text(
                    "SHOPWALLET.EXAMPLE",
                    color = Color(0xB3FFFFFF), fontSize = 8.5.sp, fontWeight = FontWeight.SemiBold,
                    letterSpacing = 2.4.sp,
                )
            }

            // --- قاب مرکزی: موجودی + تراشه EMV + آیکون NFC + QR داخلی ---
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                // QR: حداکثر 112dp، محدود به ارتفاع و پهنای باقی‌مانده، حداقل 48dp.
                val qrSize = minOf(112.dp, maxHeight - 16.dp, maxWidth - 162.dp).coerceAtLeast(48.dp)
                // qrSize takes the smallest of 112dp, the height minus 16dp and the width minus
                // 162dp, then raises it to 48dp. For example, 300×110dp gives min(112, 94, 138) =
                // 94dp, while a 190dp width gives 28, which is raised to 48. Because the floor is
                // applied last, 48dp wins even when less space is free.
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                // موجودی (بالا) + تراشهٔ EMV و شماره کارت + نام فروشگاه
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // موجودی — بالا
                    Column {
                        Text("موجودی صندوق", color = Color(0x99FFFFFF), fontSize = 8.sp)
                        Row(verticalAlignment = Alignment.Bottom) {
                            // balanceRial goes to Fmt.toman exactly as received, null included.
                            // The bottom-aligned row lines the small unit label up with the foot
                            // of the large amount, and its 2dp bottom padding lifts it slightly.
                            Text(Fmt.toman(balanceRial), color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                            Spacer(Modifier.width(4.dp))
                            Text("تومان", color = Color(0xBFFFFFFF), fontSize = 9.5.sp, modifier = Modifier.padding(bottom = 2.dp))
                        }
                    }

                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            EmvChip()
                            Spacer(Modifier.width(8.dp))
                            ContactlessWaves()
                        }
                        Spacer(Modifier.height(5.dp))
                        // شماره کارت (لمسی = کپی شماره)
                        val panText = Fmt.panGrouped(cardNumber)
                        // The visible text is the grouped form, but the clipboard gets the
                        // ungrouped string. orEmpty turns a null number into an empty string,
                        // which the blank check below then skips.
                        val panRaw = cardNumber.orEmpty()
                        Text(
                            panText,
                            modifier = Modifier.clickable {
                                // For a null or blank number, a tap does nothing: no clipboard
                                // write and no toast. Otherwise the toast repeats the number in
                                // grouped form.
                                if (panRaw.isNotBlank()) {
                                    clipboard.setText(AnnotatedString(panRaw))
                                    Toast.makeText(ctx, "شماره کارت کپی شد — ${Fmt.panGrouped(panRaw)}", Toast.LENGTH_SHORT).show()
                                }
                            },
                            style = TextStyle(
                                brush = Brush.linearGradient(listOf(GoldFoil1, GoldFoil2, GoldFoil3, GoldFoil4)),
                                fontSize = 13.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp,
                            ),
                        )
                    }

                    // فروشگاه + پایین: دامنهٔ پرداخت و عضویت
                    Column {
                        Text("فروشگاه", color = Color(0x8CFFFFFF), fontSize = 7.5.sp)
                        // maxLines = 1 stops a long store name from wrapping and pushing the
                        // bottom row out of the card's fixed height.
                        Text(holderName, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        Spacer(Modifier.height(2.dp))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "PAY.SHOPWALLET.EXAMPLE",
                                color = Color(0xF2FFFFFF), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 1.2.sp,
                            )
                            // This weighted spacer pushes the membership text to the row's far
                            // end.
                            Spacer(Modifier.weight(1f))
                            // With no membership date, an empty Text still takes its slot, so the
                            // row's height does not change.
                            Text(
                                memberSinceIso?.let { "عضویت ${Fmt.jalaliMonthYear(it)}" } ?: "",
                                color = Color(0x99FFFFFF), fontSize = 8.sp,
                            )
                        }
                    }
                }
                // This 12dp gap separates the information column from the QR tile.
                Spacer(Modifier.width(12.dp))
                // QR داخل کارت + متن «کد پرداخت — قابل اسکن»
                CardQrTile(
                    qrContent = qrContent,
                    size = qrSize,
                    onClick = onQr,
                )
            }
            }
        }
    }
}

/** QR روی کارت — سفید جدا از کارت + متن زیر. */
@Composable
private fun CardQrTile(qrContent: String?, size: Dp, onClick: () -> Unit) {
    // Keyed on qrContent, Qr.generate runs again only when the content changes, not on every
    // recomposition. Null content gives a null bmp, and the tile then shows an empty white square.
    val bmp = remember(qrContent) { qrContent?.let { Qr.generate(it, 720) } }
    Column(Modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // clip comes before background and clickable, so the white fill and the touch ripple both
        // follow the 16dp corners. The tap still calls onClick when there is no bitmap.
        Box(
            Modifier
                .size(size)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The 5dp padding leaves a white margin between the image and the tile's rounded edge.
            bmp?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "بارکد پرداخت فروشگاه",
                    modifier = Modifier.fillMaxSize().padding(5.dp),
                )
            }
        }
        Spacer(Modifier.height(3.dp))
        Text("کد پرداخت — قابل اسکن", color = Color(0x99FFFFFF), fontSize = 7.sp)
    }
}

/**
 * Draws a 36×25dp gold contact chip: a gradient-filled rounded rectangle with a darker outline and
 * inner divider lines.
 */
@Composable
private fun EmvChip() {
    Canvas(Modifier.size(36.dp, 25.dp)) {
        val w = size.width
        val h = size.height
        val r = 5.5.dp.toPx()
        // گرادیان قطری طلایی تراشه
        val chipBrush = Brush.linearGradient(
            colors = listOf(Color(0xFFF5DFA0), Color(0xFFDEB661), Color(0xFFB4882F)),
            start = Offset.Zero,
            end = Offset(w, h),
        )
        // Without a topLeft or size, the rounded rectangle fills the whole canvas, corner to
        // corner.
        drawRoundRect(
            brush = chipBrush,
            cornerRadius = CornerRadius(r, r),
        )
        // خطوط ظریف درونی طلایی
        val innerColor = Color(0xFF8F6B23).copy(alpha = 0.75f)
        val sw = 1.dp.toPx()
        // border ظریف
        drawRoundRect(
            color = Color(0xFF8F6B23),
            cornerRadius = CornerRadius(r, r),
            style = Stroke(width = sw),
        )
        // عمودی‌ها و افقی‌ها درونی
        val third = w * 0.3f
        // The verticals sit at 30% and 70% of the width, and the mid-height lines run only across
        // the two outer strips. At 36dp wide, third = 10.8dp.
        drawLine(innerColor, Offset(third, 0f), Offset(third, h), sw)
        drawLine(innerColor, Offset(w - third, 0f), Offset(w - third, h), sw)
        drawLine(innerColor, Offset(0f, h * 0.5f), Offset(third, h * 0.5f), sw)
        drawLine(innerColor, Offset(w - third, h * 0.5f), Offset(w, h * 0.5f), sw)
    }
}

/**
 * Draws three concentric arcs in a 14dp box as a contactless mark.
 */
@Composable
private fun ContactlessWaves() {
    Canvas(Modifier.size(14.dp)) {
        // 3 کمان هم‌مرکز از گوشهٔ پایین چپ
        val o = Offset(0f, size.height)
        val sweep = 55f
        // Angles are in degrees, clockwise from three o'clock, so −55 to 0 draws the short arc
        // rising toward the upper right from the centre.
        val start = -55f
        repeat(3) { i ->
            val radius = size.width * (0.28f + i * 0.30f)
            // Radii are 0.28, 0.58 and 0.88 of the width. At 14dp these are 3.92, 8.12 and
            // 12.32dp, so the outer arc nearly reaches the box edge.
            drawArc(
                color = Color.White.copy(alpha = 0.85f),
                startAngle = start,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(o.x - radius, o.y - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = 1.2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, 0f), 0f)),
            )
        }
    }
}
