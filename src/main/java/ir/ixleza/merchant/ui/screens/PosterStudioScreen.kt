package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.print.PrintHelper
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.PosterExports
import ir.ixleza.merchant.ui.components.PosterGeom
import ir.ixleza.merchant.ui.components.PosterInput
import ir.ixleza.merchant.ui.components.PosterRenderer
import java.io.File

// Poster Studio — live preview of the printed poster plus SVG, print, PNG and
// share exports.
//
// PosterRenderer.render takes a scale in pixels per millimetre; the same call
// paints the on-screen preview and the print bitmap.
@Composable
fun PosterStudioScreen(
    storeName: String,
    merchantCode: String,
    @Suppress("UNUSED_PARAMETER") accountNumber: String?,
    @Suppress("UNUSED_PARAMETER") category: String?,
    qrPayload: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Rebuilt only when one of these three values changes; the other two parameters do not affect
    // the poster.
    val input = remember(storeName, merchantCode, qrPayload) {
        PosterInput(storeName, merchantCode, qrPayload)
    }

    // Off-main live preview render. Re-fires only when `input` changes. The bitmap
    // is produced on a worker thread so the UI never freezes. `rendering` drives
    // the progress text.
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var rendering by remember { mutableStateOf(true) }
    // Kind of the export in flight ("svg", "print", "png", "share"), or null.
    var exporting by remember { mutableStateOf<String?>(null) }
    val latest by rememberUpdatedState(input)
    // `preview` is not reset here, so during a re-render the previous bitmap stays on screen and
    // only the caption switches to the drawing message.
    LaunchedEffect(input) {
        rendering = true
        // Render the live preview at 210×297 mm proportions so the card fits the
        // preview box whole. scale = preview px per mm.
        val scale = 909 / PosterGeom.W_MM
        // scale is 909 / 210 ≈ 4.3286 px per mm, so 297 mm gives 1285.6, truncated to 1285. The
        // bitmap is 909×1285, which keeps the box's 210:297 ratio.
        val renderH = (PosterGeom.H_MM * scale).toInt()
        // A plain Thread is not tied to the effect's coroutine. A change of `input` or leaving the
        // screen does not stop it, but its result is kept only while its input is still the current one.
        Thread {
            val bmp = try {
                val b = Bitmap.createBitmap(909, renderH, Bitmap.Config.ARGB_8888)
                PosterRenderer.render(Canvas(b), input, scale, true, context)
                b
            } catch (e: Exception) { null }
            // Compose state is written only on the main looper; both fields change in one posted
            // block.
            Handler(Looper.getMainLooper()).post { if (latest == input) { preview = bmp; rendering = false } }
        }.start()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "بستن") }
            Column(modifier = Modifier.weight(1f)) {
                Text("پوستر چاپی پیشخوان", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                Text("پوستر رسمی — طرح واحد کارنیلا", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color(0x140C7569),
            ) {
                Text(
                    "این پوستر را کنار صندوق فروشگاه نصب کنید",
                    modifier = Modifier.padding(12.dp),
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(12.dp))

            // ── Live print-scale preview ──
            Text(
                "پیش‌نمایش",
                modifier = Modifier.fillMaxWidth(),
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(6.dp))

            // Preview the whole card at its 210×297 proportions, never cropped.
            val sheetShape = RoundedCornerShape(14.dp)
            // The 210:297 ratio (about 0.707) matches the preview bitmap, so the image fills the
            // box without distortion.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(PosterGeom.W_MM / PosterGeom.H_MM)
                    .clip(sheetShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center,
            ) {
                // Copy the delegated state into a local so the null check smart-casts.
                val bmp = preview
                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        // Accessible description: "Poster preview for <store>".
                        contentDescription = "پیش‌نمایش پوستر " + storeName,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // While the bitmap is being drawn (off-main), show a loading state.
                    CircularProgressIndicator(
                        modifier = Modifier.size(26.dp),
                        strokeWidth = 2.5.dp,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            if (rendering) {
                Text(
                    "در حال رسم پوستر…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                )
            } else {
                Text(
                    "فایل دانلودی پس‌زمینه ندارد (شفاف) — نمایش بالا فقط برای پیش‌نمایش است",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(14.dp))

            // ── Primary: vector SVG (scales to any print size) ──
            Button(
                onClick = {
                    // Ignore a re-tap while an export is already in flight.
                    if (exporting != null) return@Button
                    doExport(context, input, kind = "svg") { exporting = it }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                // Disabled while any export is in flight, and while the QR
                // payload is blank (nothing meaningful to export yet).
                enabled = qrPayload.isNotBlank() && exporting == null,
                shape = RoundedCornerShape(13.dp),
            ) {
                if (exporting == "svg")
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                else
                    Icon(Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("دانلود وکتور (SVG)", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "فایل وکتور بدون پس‌زمینه — چاپخانه می‌تواند در هر اندازه‌ای بزرگش کند",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(12.dp))

            // ── Print: direct print, or save as PDF from the same print dialog ──
            Button(
                onClick = {
                    // Same double-tap guard as the SVG export.
                    if (exporting != null) return@Button
                    printPoster(context, input) { exporting = it }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                // Disabled while any export is in flight and while the QR payload
                // is blank (same rationale as the SVG button).
                enabled = qrPayload.isNotBlank() && exporting == null,
                shape = RoundedCornerShape(13.dp),
            ) {
                if (exporting == "print")
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                else
                    Icon(Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("چاپ پوستر", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "چاپ مستقیم با پرینتر — یا ذخیرهٔ PDF از همان پنجرهٔ چاپ",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(12.dp))

            // ── Secondary: transparent PNG, high-res (300 DPI) ──
            // Same double-tap guard as the buttons above.
            OutlinedButton(
                onClick = { if (exporting == null) doExport(context, input, kind = "png") { exporting = it } },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = qrPayload.isNotBlank() && exporting == null,
                shape = RoundedCornerShape(13.dp),
            ) {
                if (exporting == "png")
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                else
                    Icon(Icons.Filled.Image, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("PNG شفاف — ۳۰۰ DPI", fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "برای چاپخانه‌هایی که SVG نمی‌گیرند — ۲۴۸۰×۳۵۰۸ پیکسل",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )

            Spacer(Modifier.height(12.dp))

            // ── Tertiary: share the PNG ──
            // Same in-flight + blank-QR guard as the export buttons above.
            OutlinedButton(
                onClick = { if (exporting == null) doExport(context, input, kind = "share") { exporting = it } },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = qrPayload.isNotBlank() && exporting == null,
                shape = RoundedCornerShape(13.dp),
            ) {
                if (exporting == "share")
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                else
                    Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("اشتراک‌گذاری تصویر", fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
            }

            Spacer(Modifier.height(10.dp))
            Text(
                "اسکن پوستر با دوربین معمولی، مشتری را به ثبت‌نام سایت کارنیلا با کد معرف شما می‌برد",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Print straight from the app via the system print service. SVG isn't printable,
// so the poster is baked to a high-DPI bitmap on a worker thread and handed to
// PrintHelper — the system dialog lets the merchant pick a printer or save as PDF.
private fun printPoster(ctx: Context, input: PosterInput, setBusy: (String?) -> Unit) {
    setBusy("print")
    Thread {
        val bmp = try {
            PosterRenderer.initFonts(ctx)
            // 11.811024 is 300 / 25.4, so a 210×297 mm sheet comes to about 2480×3508 px, the size
            // quoted under the PNG button.
            val (pw, ph) = PosterRenderer.posterPixelDims()
            val b = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
            // 11.811024 px/mm ≈ 300 DPI.
            PosterRenderer.render(Canvas(b), input, 11.811024f, true, ctx)
            b
        } catch (e: Exception) { null }
        // PrintHelper and Toast run on the main looper; only the bitmap work stays on the worker.
        Handler(Looper.getMainLooper()).post {
            if (bmp == null) {
                Toast.makeText(ctx, "آماده‌سازی چاپ ناموفق بود — دوباره تلاش کنید", Toast.LENGTH_LONG).show()
            } else {
                try {
                    val printHelper = PrintHelper(ctx)
                    // FIT scales the whole poster onto the page without cropping, unlike FILL.
                    printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
                    printHelper.printBitmap("پوستر کارنیلا — ${input.storeName}", bmp)
                } catch (e: Exception) {
                    // Any exception from PrintHelper is reported as no printer found.
                    Toast.makeText(ctx, "چاپگری پیدا نشد — از خروجی وکتور یا تصویر استفاده کنید", Toast.LENGTH_LONG).show()
                }
            }
            // The busy state clears on every path: failed render, failed print, or once the print
            // dialog has been handed the bitmap.
            setBusy(null)
        }
    }.start()
}

// One export helper for the vector and raster outputs. File creation, gallery
// save and share run on a worker thread; the result toast and clearing the busy
// state happen back on the main thread.
private fun doExport(ctx: Context, input: PosterInput, kind: String, setBusy: (String?) -> Unit) {
    // Marks the export busy before the worker starts, so every button disables and this one shows
    // its spinner straight away.
    setBusy(kind)
    Thread {
        // Any kind other than "svg" or "png" falls to the share branch, so "share" and unknown
        // kinds both produce a shared PNG.
        val msg: String = when (kind) {
            // ── SVG: vector document, shared via FileProvider.
            "svg" -> {
                val file = PosterExports.svgFile(ctx, input)
                if (file == null) { "خروجی SVG ناموفق بود — دوباره تلاش کنید" } else {
                    // shareFile swallows its own errors, so the success message shows whether or
                    // not the chooser opened.
                    shareFile(ctx, file, "image/svg+xml")
                    "پوستر وکتور (SVG) ساخته شد — بدون پس‌زمینه، قابل بزرگ‌نمایی در هر اندازه"
                }
            }
            // ── PNG: the high-res transparent export, saved to the gallery.
            "png" -> {
                val file = PosterExports.pngFile(ctx, input)
                if (file == null) { "خروجی PNG ناموفق بود — دوباره تلاش کنید" } else {
                    // A null result means the gallery save failed; the file is then offered
                    // through the share sheet instead.
                    val saved = PosterExports.savePngToGallery(ctx, file)
                    // Pixel dimensions for the toast.
                    val (iw, ih) = PosterRenderer.posterPixelDims()
                    if (saved != null)
                        "پوستر PNG شفاف در گالری ذخیره شد — ${Fmt.fa(iw)}×${Fmt.fa(ih)} پیکسل (پوشهٔ IxlezaPoster)"
                    else {
                        // Gallery save failed: offer the file through the share sheet instead.
                        shareFile(ctx, file, "image/png")
                        "تصویر شفاف ساخته شد — از صفحهٔ اشتراک ذخیره کنید"
                    }
                }
            }
            else -> {
                val file = PosterExports.pngFile(ctx, input)
                if (file == null) { "اشتراک‌گذاری آماده نشد — دوباره تلاش کنید" } else {
                    shareFile(ctx, file, "image/png")
                    "پوستر برای اشتراک‌گذاری آماده شد"
                }
            }
        }
        // The toast and the state write in setBusy both need the main thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            setBusy(null)
        }
    }.start()
}

private fun shareFile(ctx: Context, file: File, mime: String) {
    try {
        // The authority must match the FileProvider declared for this package, and the file must
        // lie under its configured paths. Otherwise getUriForFile throws, and that is caught
        // below.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without any storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser lists every app that accepts this MIME type; if none exists, the exception
        // is swallowed.
        ctx.startActivity(Intent.createChooser(intent, "اشتراک‌گذاری پوستر"))
    } catch (_: Exception) {
        // Sharing is best-effort; failures are ignored.
    }
}
