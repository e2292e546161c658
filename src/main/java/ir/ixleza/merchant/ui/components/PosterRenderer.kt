/*
 * Draws the counter poster in two forms that share PosterGeom's millimetre layout. render paints
 * onto an Android Canvas at any pixels-per-millimetre. posterToSvgString writes the same layout as
 * SVG text in millimetre units. Both build the QR module grid with qrMatrix, format the code with
 * codeLine and fit the store name with fitStoreName, so both outputs choose the same lines and
 * sizes. Typefaces are cached in object fields by initFonts, which render calls only when given a
 * Context. Base64 copies of the fonts are cached separately by fontsB64, for SVG embedding only.
 */
package ir.ixleza.merchant.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.Base64
import androidx.core.content.res.ResourcesCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import ir.ixleza.merchant.R
import java.util.Locale

// رنگ‌ها به‌صورت ARGB
private const val PREVIEW_BG = 0xFFFFFFFF.toInt()
/**
 * PREVIEW_BG2 is the lower end of the background gradient; INK and MUTED reappear as the hex fills
 * #0C2D2A and #5F7A72 in the SVG output.
 */
private const val PREVIEW_BG2 = 0xFFEDF5F2.toInt()
private const val INK = 0xFF0C2D2A.toInt()
private const val PLATE = 0xFFFFFFFF.toInt()
private const val MUTED = 0xFF5F7A72.toInt()

/**
 * رندر مشترک پوستر پیشخوان — روی Canvas (PNG) و به‌صورت رشته‌ی SVG.
 */
object PosterRenderer {

    // مسیرهای لوگو در جعبه‌ی 30×30
    private const val EMBLEM_SQUARE =
        "M24.51,28.51H5.49c-2.21,0-4-1.79-4-4V5.49c0-2.21,1.79-4,4-4h19.03c2.21,0,4,1.79,4,4v19.03C28.51,26.72,26.72,28.51,24.51,28.51z"
    private const val EMBLEM_K1 =
        "M15.47,7.1l-1.3,1.85c-0.2,0.29-0.54,0.47-0.9,0.47h-7.1V7.09C6.16,7.1,15.47,7.1,15.47,7.1z"
    private const val EMBLEM_K2 = "M24.3 7.1L13.14 22.91H5.7L16.86 7.1z"
    private const val EMBLEM_K3 =
        "M14.53,22.91l1.31-1.86c0.2-0.29,0.54-0.47,0.9-0.47h7.09v2.33H14.53z"

    // SvgPath.parse runs once, on first use, and every drawEmblem call reuses the result;
    // coordinates stay in the 30-unit box and are scaled at draw time.
    private val emblemSquarePath: Path by lazy { SvgPath.parse(EMBLEM_SQUARE) }
    private val emblemKPaths: List<Path> by lazy {
        listOf(EMBLEM_K1, EMBLEM_K2, EMBLEM_K3).map { SvgPath.parse(it) }
    }

    // Filled by initFonts. While null, measureMm falls back to Typeface.DEFAULT and centerText
    // sets a null typeface, which Paint treats as the default face.
    private var fontEb: Typeface? = null
    private var fontMd: Typeface? = null

    // Square QR module grid stored row-major: bits[r * size + c] is true for a dark module at row
    // r, column c, in the order qrMatrix fills it.
    class QrMatrix(val size: Int, private val bits: BooleanArray) {
        fun dark(r: Int, c: Int) = bits[r * size + c]

        /**
         * Builds SVG path data in module units, with one 1-unit-high rectangle per horizontal run
         * of dark modules; for example, dark cells 3 to 5 in row 2 give M3 2h3v1h-3z.
         * posterToSvgString scales the path by 110 / size to reach millimetres.
         */
        fun svgPathD(): String = buildString {
            for (r in 0 until size) {
                var c = 0
                while (c < size) {
                    if (dark(r, c)) {
                        val start = c
                        // Moves c past the run, so c ends on the first light cell or on size, and
                        // c - start is the run length.
                        while (c < size && dark(r, c)) c++
                        append('M'); append(start); append(' '); append(r)
                        append('h'); append(c - start); append("v1h-"); append(c - start); append('z')
                    } else c++
                }
            }
        }
    }

    /** فونت‌ها یک‌بار از منابع بارگذاری می‌شوند. */
    fun initFonts(ctx: Context) {
        // Only fontEb is tested, so both faces load together on the first call and later calls do
        // nothing; a missing resource leaves Typeface.DEFAULT rather than null.
        if (fontEb == null) {
            fontEb = ResourcesCompat.getFont(ctx, R.font.vazirmatn_extrabold) ?: Typeface.DEFAULT
            fontMd = ResourcesCompat.getFont(ctx, R.font.vazirmatn_medium) ?: Typeface.DEFAULT
        }
    }

    // کش base64 فونت‌ها — فقط SVG export از آن استفاده می‌کند، نه pipeline مشترک PDF/PNG.
    private var fontEbB64: String? = null
    private var fontMdB64: String? = null

    // Synchronized on the object, so the null check and both resource reads happen under one lock;
    // after the first fill, the cached strings are returned without touching resources.
    @Synchronized
    private fun fontsB64(ctx: Context): Pair<String, String> {
        if (fontEbB64 == null || fontMdB64 == null) {
            fontEbB64 = resB64(ctx, R.font.vazirmatn_extrabold)
            fontMdB64 = resB64(ctx, R.font.vazirmatn_medium)
        }
        return (fontEbB64 ?: "") to (fontMdB64 ?: "")
    }

    // Reads the whole raw font resource and encodes it as a single base64 line (NO_WRAP) so it
    // fits inside a CSS data URL; any exception yields an empty string instead of propagating.
    private fun resB64(ctx: Context, resId: Int): String = try {
        ctx.resources.openRawResource(resId).use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
    } catch (e: Exception) { "" }

    /** «پوستر-<slug>-شفاف.png» یا «پوستر-<slug>.svg» */
    fun posterFileName(storeName: String, ext: String): String {
        // A blank name becomes "ixleza". ZWNJ and whitespace runs become "-", anything else that
        // is not a letter, digit or hyphen is dropped, and the result is cut to 40 characters.
        val slug = (storeName.ifBlank { "ixleza" })
            .replace(Regex("[\\u200c\\s]+"), "-")
            .replace(Regex("[^\\p{L}\\p{N}-]"), "")
            .take(40)
        // For example, My Shop with ext svg gives the slug My-Shop and a .svg name; every other
        // ext value gets the transparent-PNG suffix.
        return "پوستر-$slug${if (ext == "svg") ".svg" else "-شفاف.png"}"
    }

    /** کد پذیرنده به‌شکل خوانا. */
    fun codeLine(merchantCode: String): String = prettyCode(merchantCode)

    // Encodes with zero margin at a requested size of 1×1. ZXing never renders below one pixel per
    // module, so the BitMatrix is exactly the module grid and width is the module count. Any
    // exception, such as a payload too long for level M, gives null, which both outputs treat as
    // no QR.
    fun qrMatrix(payload: String): QrMatrix? = try {
        val hints = mapOf(
            EncodeHintType.MARGIN to 0,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        val m = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 1, 1, hints)
        val n = m.width
        // BitMatrix is indexed [x, y], so i % n is the column and i / n is the row, matching
        // QrMatrix's row-major layout.
        val bits = BooleanArray(n * n) { i -> m[i % n, i / n] }
        QrMatrix(n, bits)
    } catch (e: Exception) { null }

    // ─── لوگو به‌صورت مسیر رنگی ─────────
    private fun drawEmblem(canvas: Canvas, xPx: Float, yPx: Float, sizeMm: Float, pxPerMm: Float, p: Paint) {
        // The emblem paths live in a 30-unit box, so s maps 30 units to sizeMm; at 300 DPI (11.81
        // px/mm), a 30 mm emblem gives s ≈ 11.81. Only the canvas matrix is restored afterwards,
        // so the shared Paint keeps FILL, a null shader and the last colour set here.
        val s = sizeMm * pxPerMm / 30f
        canvas.save()
        canvas.translate(xPx, yPx); canvas.scale(s, s)
        p.style = Paint.Style.FILL; p.shader = null
        p.color = INK; canvas.drawPath(emblemSquarePath, p) // مربع رنگی
        p.color = CLR_WHITE
        for (pathK in emblemKPaths) canvas.drawPath(pathK, p) // حرف K سفید
        canvas.restore()
    }

    // Measures with a fresh Paint at mm * pxPerMm and divides the width by pxPerMm, so the result
    // is in millimetres whatever scale the caller measures at.
    private fun measureMm(text: String, mm: Float, pxPerMm: Float, tf: Typeface?): Float {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = tf ?: Typeface.DEFAULT; textSize = mm * pxPerMm }
        return p.measureText(text) / pxPerMm
    }

    /** جا دادن نام فروشگاه در یک یا دو سطر. */
    fun fitStoreName(name: String, pxPerMm: Float, eb: Typeface?): Pair<List<String>, Float> {
        // Returns the lines and a single text size in mm. The whole name first shrinks in 0.5 mm
        // steps from 17 mm toward 8 mm until it fits the 176 mm width. It stays on one line if it
        // then fits at 11.5 mm or more, or if it has no space to break at. Otherwise the
        // best-balanced break, measured at 14 mm, is tried from 15 mm down. Two lines win only
        // when both fit at a size larger than the one-line size.
        val max = PosterGeom.NAME_INNER_MM; val base = PosterGeom.NAME_MAX_MM; val balanceSizeMm = 14f; val minOneLineMm = 11.5f
        // Whitespace runs collapse to single spaces so the split below sees one space per gap; a
        // blank name falls back to a fixed label.
        val clean = name.replace(Regex("\\s+"), " ").trim().ifEmpty { "پذیرنده کارنیلا" }
        var s = base
        while (s > PosterGeom.NAME_MIN_MM && measureMm(clean, s, pxPerMm, eb) > max) s -= 0.5f
        // For example, a name about 200 mm wide at 17 mm shrinks roughly in proportion and first
        // fits near 14.5 mm, which is above 11.5 mm, so it stays on one line.
        if (measureMm(clean, s, pxPerMm, eb) <= max && s >= minOneLineMm) return listOf(clean) to s
        if (!clean.contains(' ')) return listOf(clean) to maxOf(s, PosterGeom.NAME_MIN_MM)
        // شکست دو سطر — متوازن‌ترین محل فاصله.
        val words = clean.split(' '); var bestSplit = 1; var bestBal = Float.MAX_VALUE
        for (i in 1 until words.size) {
            val l1 = words.take(i).joinToString(" "); val l2 = words.drop(i).joinToString(" ")
            // Balance is the absolute width difference between the two halves at one fixed size,
            // so a break is chosen independently of the size the lines end up with.
            val bal = Math.abs(measureMm(l1, balanceSizeMm, pxPerMm, eb) - measureMm(l2, balanceSizeMm, pxPerMm, eb))
            if (bal < bestBal) { bestBal = bal; bestSplit = i }
        }
        val l1 = words.take(bestSplit).joinToString(" "); val l2 = words.drop(bestSplit).joinToString(" ")
        var size = minOf(base, 15f)
        while (size > PosterGeom.NAME_MIN_MM && maxOf(measureMm(l1, size, pxPerMm, eb), measureMm(l2, size, pxPerMm, eb)) > max) size -= 0.5f
        // For a name about 400 mm wide at 17 mm, the one-line loop stops at 8 mm still too wide;
        // two balanced halves of about 200 mm fit near 14.5 mm, which beats 8 mm, so two lines are
        // returned.
        if (maxOf(measureMm(l1, size, pxPerMm, eb), measureMm(l2, size, pxPerMm, eb)) <= max && size > s)
            return listOf(l1, l2) to size
        // One line at the shrunk size, which can still exceed 176 mm when even 8 mm is too wide.
        return listOf(clean) to maxOf(s, PosterGeom.NAME_MIN_MM)
    }

    // ─── رندر اصلی ────────────────────────────────────────────────────────

    /** رسم پوستر روی [canvas] با pxPerMm دلخواه. */
    fun render(canvas: Canvas, input: PosterInput, pxPerMm: Float, background: Boolean, ctx: Context? = null) {
        // Without a Context, the font fields keep whatever an earlier call loaded, or stay null
        // for default faces.
        if (ctx != null) initFonts(ctx)
        val widthPx = (PosterGeom.W_MM * pxPerMm).toInt().toFloat()
        val heightPx = (PosterGeom.H_MM * pxPerMm).toInt().toFloat()
        val cx = widthPx / 2f
        val qr = qrMatrix(input.qrPayload)
        val code = codeLine(input.merchantCode)
        // Reads fontEb after initFonts, so the name is measured with the same face it is drawn in.
        val (storeLines, storeSize) = fitStoreName(input.storeName, pxPerMm, fontEb)

        // زمینه
        if (background) {
            val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f, 0f, 0f, heightPx,
                    PREVIEW_BG, PREVIEW_BG2, Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRect(0f, 0f, widthPx, heightPx, bg)
            // الگوی خطوط قطری.
            val pat = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(18, 12, 45, 42); strokeWidth = 1.4f * pxPerMm
                style = Paint.Style.STROKE
            }
            val step = 14f * pxPerMm
            // Each line drops heightPx over heightPx, which is 45 degrees. Starting heightPx left
            // of the page lets lines that begin off-canvas still cover the lower-left corner,
            // spaced 14 mm apart.
            var dd = -heightPx
            while (dd < widthPx) {
                val lp = Path()
                lp.moveTo(dd, 0f); lp.lineTo(dd + heightPx, heightPx)
                canvas.drawPath(lp, pat)
                dd += step
            }
        }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

        // لوگو
        val emblemLeft = cx - 15f * pxPerMm
        drawEmblem(canvas, emblemLeft, PosterGeom.EMBLEM_TOP * pxPerMm, PosterGeom.EMBLEM_MM, pxPerMm, p)

        // تایپوگرافی
        centerText(p, pxPerMm, canvas, cx, "کارنیلا", PosterGeom.WORD_CY, PosterGeom.WORD_MM, INK, fontEb)
        centerText(p, pxPerMm, canvas, cx, "کیف پول الکترونیکی", PosterGeom.SUB_CY, PosterGeom.SUB_MM, MUTED, fontMd)
        if (storeLines.size == 1)
            centerText(p, pxPerMm, canvas, cx, storeLines[0], PosterGeom.NAME_CY1, storeSize, INK, fontEb)
        else {
            centerText(p, pxPerMm, canvas, cx, storeLines[0], PosterGeom.NAME_CY2A, storeSize, INK, fontEb)
            centerText(p, pxPerMm, canvas, cx, storeLines[1], PosterGeom.NAME_CY2B, storeSize, INK, fontEb)
        }

        // کارت QR
        val cardRect = RectF(
            39f * pxPerMm, PosterGeom.PLATE_TOP * pxPerMm,
            171f * pxPerMm, 250f * pxPerMm,
        )
        // Clears any shader so the card is a flat fill. The card spans 39–171 mm by 118–250 mm: a
        // 132 mm square centred on the 210 mm page, matching the SVG rect.
        p.shader = null
        if (background) {
            canvas.save()
            // The shadow belongs to the Paint, not the canvas, so clearShadowLayer is what keeps
            // it off the QR modules and text drawn later with p.
            p.setShadowLayer(10f * pxPerMm, 0f, 3f * pxPerMm, Color.argb(46, 0, 0, 0))
            p.color = PLATE
            canvas.drawRoundRect(cardRect, PosterGeom.PLATE_R * pxPerMm, PosterGeom.PLATE_R * pxPerMm, p)
            p.clearShadowLayer()
            canvas.restore()
        } else {
            p.color = PLATE
            canvas.drawRoundRect(cardRect, PosterGeom.PLATE_R * pxPerMm, PosterGeom.PLATE_R * pxPerMm, p)
        }
        // حاشیه کارت (stroke 0.5mm) — در حالت شفاف هم رسم می‌شود.
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(38, 12, 45, 42); strokeWidth = 0.5f * pxPerMm
            style = Paint.Style.STROKE
        }
        canvas.drawRoundRect(cardRect, PosterGeom.PLATE_R * pxPerMm, PosterGeom.PLATE_R * pxPerMm, stroke)

        // QR — RLE افقی، یک مستطیل برای هر رشته‌ی خانه‌های تیره
        qr?.let { m ->
            val cell = 110f * pxPerMm / m.size
            // The 110 mm QR starts 11 mm inside the card on both axes (50 − 39 and 129 − 118), and
            // 11 + 110 + 11 = 132. Each module measures 110 mm / size, about 3.79 mm for 29
            // modules.
            val qx = 50f * pxPerMm; val qy = 129f * pxPerMm
            p.color = INK
            for (r in 0 until m.size) {
                var c = 0
                while (c < m.size) {
                    if (m.dark(r, c)) {
                        val s0 = c; while (c < m.size && m.dark(r, c)) c++
                        // +0.5px برای پوشاندن درز آنتی‌الیاس بین رشته‌ها.
                        canvas.drawRect(qx + s0 * cell, qy + r * cell, qx + c * cell + 0.5f,
                            qy + (r + 1) * cell + 0.5f, p)
                    } else c++
                }
            }
        }

        // خط کد — اندازه تا جا شدن در 190mm کوچک می‌شود.
        var codeSizeMm = PosterGeom.CODE_MM
        // Shrinks in 0.4 mm steps while the code is wider than 190 mm and larger than 9 mm, so the
        // smallest size reached is about 8.7 mm (13.5 − 12 × 0.4).
        while (codeSizeMm > 9f && measureMm(code, codeSizeMm, pxPerMm, fontEb) > 190f) codeSizeMm -= 0.4f
        centerText(p, pxPerMm, canvas, cx, code, PosterGeom.CODE_CY, codeSizeMm, INK, fontEb, 0.8f)
        // brand-footer — letter-spacing 2.2 mm (LTR).
        centerText(p, pxPerMm, canvas, cx, "WWW.MERCHANT-POSTER.EXAMPLE", PosterGeom.URL_CY, PosterGeom.URL_MM, MUTED, fontMd, 2.2f)
    }

    // Centres the text horizontally on cx and centres its glyph box vertically on baselineMm.
    // Ascent is negative and descent positive, so subtracting their half-sum moves the baseline
    // down by half the box. The shared Paint keeps this colour, typeface, size and CENTER
    // alignment afterwards; only letterSpacing is reset.
    private fun centerText(
        p: Paint, pxPerMm: Float, canvas: Canvas, cx: Float, text: String,
        baselineMm: Float, sizeMm: Float, color: Int, tf: Typeface?, letterMm: Float = 0f,
    ) {
        p.color = color; p.typeface = tf; p.textSize = sizeMm * pxPerMm
        p.textAlign = Paint.Align.CENTER
        // Paint.letterSpacing is in em, so millimetres over the text size keep the spacing the same
        // at every resolution, as the SVG's letter-spacing in mm does.
        p.letterSpacing = letterMm / sizeMm
        val fm = p.fontMetrics
        canvas.drawText(text, cx, baselineMm * pxPerMm - (fm.ascent + fm.descent) / 2f, p)
        p.letterSpacing = 0f
    }

    private const val CLR_WHITE = 0xFFFFFFFF.toInt()

    // ─── خروجی‌ها ─────────────────────────────────────────────────────────

    /** بیت‌مپ شفاف پوستر در 300 DPI. */
    fun posterToPngBitmap(input: PosterInput, ctx: Context): Bitmap {
        // 210 / 25.4 × 300 ≈ 2480.3 rounds to 2480 px; 297 mm gives ≈ 3507.9, which rounds to 3508
        // px.
        val w = Math.rint(PosterGeom.mmToPx(PosterGeom.W_MM, PosterGeom.EXPORT_DPI).toDouble()).toInt()
        val h = Math.rint(PosterGeom.mmToPx(PosterGeom.H_MM, PosterGeom.EXPORT_DPI).toDouble()).toInt()
        // ARGB_8888 keeps alpha. With background = false, nothing fills the page, so untouched
        // pixels stay transparent.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // 11.811024 is 300 / 25.4, the same pixels-per-millimetre that mmToPx uses at EXPORT_DPI.
        render(Canvas(bmp), input, 11.811024f, background = false, ctx = ctx)
        return bmp
    }

    /** ابعاد پیکسلی پوستر در 300 DPI. */
    fun posterPixelDims(): Pair<Int, Int> {
        // Uses the same rounding as posterToPngBitmap, giving 2480 × 3508, so callers can size a
        // page or bitmap without rendering.
        return Math.rint(PosterGeom.mmToPx(PosterGeom.W_MM, PosterGeom.EXPORT_DPI).toDouble()).toInt() to
            Math.rint(PosterGeom.mmToPx(PosterGeom.H_MM, PosterGeom.EXPORT_DPI).toDouble()).toInt()
    }

    /** خروجی SVG — وکتور، بدون پس‌زمینه، با فونت embed. */
    fun posterToSvgString(input: PosterInput, ctx: Context): String {
        // Typefaces are needed here too, because fitStoreName and the code-size loop measure text
        // with device fonts.
        initFonts(ctx)
        val (ebB64, mdB64) = fontsB64(ctx)
        val qr = qrMatrix(input.qrPayload)
        val code = codeLine(input.merchantCode)
        // 8 px per mm is only a measuring scale; fitStoreName reasons in mm, so the SVG gets the
        // same line split and size choice as render.
        val (lines, storeSize) = fitStoreName(input.storeName, 8f, fontEb)
        // Stands in for the font metrics render uses: the baseline sits at centre + 0.36 × size,
        // so WORD_CY 62 with 17 mm text gives y = 68.12.
        fun baselineMm(centerMm: Float, sizeMm: Float) = fmt2(centerMm + sizeMm * 0.36f)

        val storeEl = lines.mapIndexed { i, line ->
            val bl = if (lines.size == 1) baselineMm(PosterGeom.NAME_CY1, storeSize)
            else if (i == 0) baselineMm(PosterGeom.NAME_CY2A, storeSize) else baselineMm(PosterGeom.NAME_CY2B, storeSize)
            "    <text x=\"105.0\" y=\"$bl\" class=\"t\" font-weight=\"800\" font-size=\"" +
                "${fmt1(storeSize)}\" fill=\"#0C2D2A\" text-anchor=\"middle\" direction=\"rtl\">${esc(line)}</text>"
        }.joinToString("\n")

        var codeSizeMm = PosterGeom.CODE_MM
        while (codeSizeMm > 9f && measureMm(code, codeSizeMm, 8f, fontEb) > 190f) codeSizeMm -= 0.4f

        // Converts module units to mm, e.g. 29 modules give 3.79310 through fmt5; without a QR,
        // the path data is empty and the scale of 1 has no effect.
        val scale = if (qr != null && qr.size > 0) 110f / qr.size else 1f
        val pathD = qr?.svgPathD().orEmpty()

        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<!-- کارنیلا — پوستر پیشخوان (وکتور، بدون پس\u200cزمینه) — ${esc(code)} -->\n")
            append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"210mm\" height=\"297mm\" ")
            append("viewBox=\"0 0 210 297\">\n")
            append("  <defs>\n    <style>\n")
            append("      @font-face{font-family:'Vazirmatn';font-weight:800;font-style:normal;")
            append("src:url(data:font/ttf;base64,$ebB64) format('truetype')}\n")
            append("      @font-face{font-family:'Vazirmatn';font-weight:500;font-style:normal;")
            append("src:url(data:font/ttf;base64,$mdB64) format('truetype')}\n")
            append("      .t{font-family:'Vazirmatn','Tahoma',sans-serif}\n")
            append("    </style>\n  </defs>\n  <g>\n")
            // لوگو — path تخت + transform.
            append("    <g transform=\"translate(90.0 20.0) scale(${fmt4(1f)})\">\n")
            append("      <path d=\"$EMBLEM_SQUARE\" fill=\"#0C2D2A\"/>\n")
            append("      <path d=\"$EMBLEM_K1\" fill=\"#FFFFFF\"/>\n")
            append("      <path d=\"$EMBLEM_K2\" fill=\"#FFFFFF\"/>\n")
            append("      <path d=\"$EMBLEM_K3\" fill=\"#FFFFFF\"/>\n")
            append("    </g>\n")
            append("    <text x=\"105.0\" y=\"${baselineMm(PosterGeom.WORD_CY, PosterGeom.WORD_MM)}\" class=\"t\" ")
            append("font-weight=\"800\" font-size=\"17.0\" fill=\"#0C2D2A\" text-anchor=\"middle\" direction=\"rtl\">کارنیلا</text>\n")
            append("    <text x=\"105.0\" y=\"${baselineMm(PosterGeom.SUB_CY, PosterGeom.SUB_MM)}\" class=\"t\" ")
            append("font-weight=\"500\" font-size=\"6.4\" fill=\"#5F7A72\" text-anchor=\"middle\" direction=\"rtl\">کیف پول الکترونیکی</text>\n")
            append(storeEl).append('\n')
            // کارت QR
            append("    <rect x=\"39.0\" y=\"118.0\" width=\"132.0\" height=\"132.0\" ")
            append("rx=\"5.0\" fill=\"#FFFFFF\" stroke=\"#0C2D2A\" stroke-opacity=\"0.15\" stroke-width=\"0.5\"/>\n")
            append("    <path d=\"$pathD\" ")
            append("transform=\"translate(50.0 129.0) scale(${fmt5(scale)})\" fill=\"#0C2D2A\"/>\n")
            append("    <text x=\"105.0\" y=\"${baselineMm(PosterGeom.CODE_CY, codeSizeMm)}\" class=\"t\" ")
            append("font-weight=\"800\" font-size=\"${fmt1(codeSizeMm)}\" fill=\"#0C2D2A\" text-anchor=\"middle\" ")
            append("direction=\"ltr\" letter-spacing=\"0.8\">${esc(code)}</text>\n")
            append("    <text x=\"105.0\" y=\"${baselineMm(PosterGeom.URL_CY, PosterGeom.URL_MM)}\" class=\"t\" ")
            append("font-weight=\"500\" font-size=\"6.2\" fill=\"#5F7A72\" text-anchor=\"middle\" direction=\"ltr\" letter-spacing=\"2.2\">WWW.MERCHANT-POSTER.EXAMPLE</text>\n")
            append("  </g>\n</svg>\n")
        }
    }

    // Escapes XML special characters in the user-supplied name and code; & is replaced first so
    // the entities added afterwards are not escaped again.
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    // Locale.US keeps ASCII digits and a dot decimal separator in SVG numbers, whatever the device
    // locale.
    private fun fmt1(v: Float) = "%.1f".format(Locale.US, v)
    private fun fmt2(v: Float) = "%.2f".format(Locale.US, v)
    private fun fmt4(v: Float) = "%.4f".format(Locale.US, v)
    private fun fmt5(v: Float) = "%.5f".format(Locale.US, v)
}
