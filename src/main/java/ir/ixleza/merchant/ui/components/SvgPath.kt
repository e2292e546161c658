/*
 * Converts SVG path-data text into an android.graphics.Path. tokenize splits the text into
 * single-letter command tokens and number tokens. parse walks those tokens with one index and
 * keeps the current point, the start of the subpath for Z, and the last control point for the
 * smooth S and T forms. Arcs go to arcTo, which works out the ellipse centre and angles from the
 * two endpoints and draws the arc as cubic segments.
 */
package ir.ixleza.merchant.ui.components

import android.graphics.Path
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** Minimal SVG path-data parser covering M L H V C S Q T Z and arcs A. */
object SvgPath {
    /**
     * Coordinates after a command letter repeat that command. A number before any command, or an
     * unsupported command, stops parsing and returns the path built so far.
     */
    fun parse(d: String): Path {
        val path = Path()
        // Mutable because flag() rewrites a token in place when that token holds more than one arc
        // flag.
        val tokens = tokenize(d).toMutableList()
        var i = 0
        // Reads the next token as a number and advances; a missing or non-numeric token makes it
        // throw instead of ending the parse.
        fun num(): Float = tokens[i++].toFloat()
        // An arc flag is one digit, so "01" holds two flags; the rest of the token stays for the next read.
        fun flag(): Boolean { val t = tokens[i]; if (t.length > 1) tokens[i] = t.substring(1) else i++; return t[0] == '1' }
        var cmd = ' '
        // cx, cy is the current point; sx, sy is the start of the current subpath, which Z
        // restores.
        var cx = 0f; var cy = 0f; var sx = 0f; var sy = 0f
        // lcx, lcy keep the last control point; lastCubic tells S whether it may reflect that
        // point, and prev tells T whether the command before it was Q or T.
        var lcx = 0f; var lcy = 0f; var lastCubic = false; var prev = ' '
        while (i < tokens.size) {
            val t = tokens[i]
            // A command letter sets cmd; any other token is left unread so the previous command
            // consumes it as a repeat.
            if (t.length == 1 && t[0].isLetter()) { cmd = t[0]; i++ }
            else if (cmd == ' ') return path
            // In relative commands each coordinate is offset by the current point as it stood
            // before the command.
            val rel = cmd.isLowerCase()
            when (cmd.uppercaseChar()) {
                'M' -> { cx = num() + (if (rel) cx else 0f); cy = num() + (if (rel) cy else 0f); path.moveTo(cx, cy); sx = cx; sy = cy; lastCubic = false; cmd = if (rel) 'l' else 'L' }
                'L' -> { cx = num() + (if (rel) cx else 0f); cy = num() + (if (rel) cy else 0f); path.lineTo(cx, cy); lastCubic = false }
                'H' -> { cx = num() + (if (rel) cx else 0f); path.lineTo(cx, cy); lastCubic = false }
                'V' -> { cy = num() + (if (rel) cy else 0f); path.lineTo(cx, cy); lastCubic = false }
                'C' -> {
                    // Both control points are relative to the start point, because cx and cy
                    // change only after they have been read.
                    val x1 = num() + (if (rel) cx else 0f); val y1 = num() + (if (rel) cy else 0f)
                    val x2 = num() + (if (rel) cx else 0f); val y2 = num() + (if (rel) cy else 0f)
                    cx = num() + (if (rel) cx else 0f); cy = num() + (if (rel) cy else 0f)
                    path.cubicTo(x1, y1, x2, y2, cx, cy); lcx = x2; lcy = y2; lastCubic = true
                }
                'S' -> {
                    // After a C that ended at (10, 10) with second control (8, 6), the first
                    // control becomes (12, 14); after any other command it is the current point.
                    val x1 = if (lastCubic) 2 * cx - lcx else cx; val y1 = if (lastCubic) 2 * cy - lcy else cy
                    val x2 = num() + (if (rel) cx else 0f); val y2 = num() + (if (rel) cy else 0f)
                    cx = num() + (if (rel) cx else 0f); cy = num() + (if (rel) cy else 0f)
                    path.cubicTo(x1, y1, x2, y2, cx, cy); lcx = x2; lcy = y2; lastCubic = true
                }
                'Q' -> {
                    val x1 = num() + (if (rel) cx else 0f); val y1 = num() + (if (rel) cy else 0f)
                    cx = num() + (if (rel) cx else 0f); cy = num() + (if (rel) cy else 0f)
                    // Stores the control point for T and clears lastCubic, so an S after a Q does
                    // not reflect it.
                    path.quadTo(x1, y1, cx, cy); lcx = x1; lcy = y1; lastCubic = false
                }
                'T' -> {
                    // Reflects the previous Q or T control point through the current point; after any
                    // other command the control point is the current point itself.
                    val quad = prev == 'Q' || prev == 'T'
                    // After a Q to (4, 4) with control (2, 0), the T control is (6, 8).
                    val x1 = if (quad) 2 * cx - lcx else cx; val y1 = if (quad) 2 * cy - lcy else cy
                    cx = num() + (if (rel) cx else 0f); cy = num() + (if (rel) cy else 0f)
                    path.quadTo(x1, y1, cx, cy); lcx = x1; lcy = y1; lastCubic = false
                }
                'A' -> {
                    // Radii and rotation are never relative; the rotation is in degrees.
                    val rx = num(); val ry = num(); val rot = num()
                    // A flag counts as set only when it reads as 1; any other digit clears it.
                    val large = flag(); val sweep = flag()
                    val px = num() + (if (rel) cx else 0f); val py = num() + (if (rel) cy else 0f)
                    arcTo(path, cx, cy, rx, ry, rot, large, sweep, px, py)
                    cx = px; cy = py; lastCubic = false
                }
                'Z' -> { path.close(); cx = sx; cy = sy; lastCubic = false }
                else -> return path
            }
            // Set after the command has run, so T sees the command before it.
            prev = cmd.uppercaseChar()
            // After a moveto, further coordinate pairs are drawn as lines.
            if (cmd == 'M') cmd = 'L' else if (cmd == 'm') cmd = 'l'
        }
        return path
    }

    private fun tokenize(d: String): List<String> {
        val out = mutableListOf<String>()
        var i = 0; val s = d.trim()
        while (i < s.length) {
            val c = s[i]
            when {
                c.isWhitespace() || c == ',' -> i++
                c.isLetter() -> { out += c.toString(); i++ }
                else -> {
                    // A sign is accepted only before any digit or dot, so "1-2" yields "1" and
                    // "-2"; a second dot starts a new number, so "0.5.5" yields "0.5" and ".5".
                    var j = i; var hasDot = false; var hasDigit = false; var hasExp = false
                    while (j < s.length) {
                        val x = s[j]
                        when {
                            x.isDigit() -> { hasDigit = true; j++ }
                            x == '.' && !hasDot -> { hasDot = true; j++ }
                            (x == '-' || x == '+') && !hasDigit && !hasDot -> j++
                            // An exponent such as "1e-5" belongs to the number; no dot may follow it.
                            (x == 'e' || x == 'E') && hasDigit && !hasExp -> {
                                hasExp = true; hasDot = true; j++
                                if (j < s.length && (s[j] == '-' || s[j] == '+')) j++
                            }
                            else -> break
                        }
                    }
                    // A character that starts no number, such as '#', is skipped so that the loop
                    // always advances.
                    if (j > i) { out += s.substring(i, j); i = j } else i++
                }
            }
        }
        return out
    }

    private fun arcTo(p: Path, x1: Float, y1: Float, rx: Float, ry: Float, rotDeg: Float, largeArc: Boolean, sweep: Boolean, x2: Float, y2: Float) {
        // A zero radius gives a straight line to the end point.
        if (rx == 0f || ry == 0f) { p.lineTo(x2, y2); return }
        val phi = Math.toRadians(rotDeg.toDouble())
        val cosP = cos(phi).toFloat(); val sinP = sin(phi).toFloat()
        // Half the chord, rotated by the negative rotation angle into the ellipse's own axes.
        val dx = (x1 - x2) / 2; val dy = (y1 - y2) / 2
        val x1p = cosP * dx + sinP * dy
        val y1p = -sinP * dx + cosP * dy
        var rxs = rx; var rys = ry
        val lam = (x1p * x1p) / (rxs * rxs) + (y1p * y1p) / (rys * rys)
        // Radii too small to span the endpoints are scaled until they just fit: rx = ry = 1 from
        // (0, 0) to (4, 0) gives x1p = -2 and lam = 4, so both radii become 2.
        if (lam > 1) { val s = sqrt(lam); rxs *= s; rys *= s }
        val sign = if (largeArc == sweep) -1f else 1f
        val num = rxs * rxs * rys * rys - rxs * rxs * y1p * y1p - rys * rys * x1p * x1p
        val den = rxs * rxs * y1p * y1p + rys * rys * x1p * x1p
        // Clamping at zero stops rounding from giving a negative square-root argument when the
        // radii were just scaled; coef is then 0 and the centre is the chord midpoint.
        val coef = sign * sqrt((num / den).coerceAtLeast(0f))
        val cxp = coef * (rxs * y1p / rys)
        val cyp = coef * -(rys * x1p / rxs)
        val cx = cosP * cxp - sinP * cyp + (x1 + x2) / 2
        val cy = sinP * cxp + cosP * cyp + (y1 + y2) / 2
        // Returns the signed angle in degrees from u to v, with the sign taken from the cross
        // product; clamping keeps acos inside its domain despite rounding.
        fun angle(ux: Float, uy: Float, vx: Float, vy: Float): Float {
            val dot = ux * vx + uy * vy
            val len = sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy))
            var ang = Math.toDegrees(acos((dot / len).toDouble().coerceIn(-1.0, 1.0))).toFloat()
            if (ux * vy - uy * vx < 0) ang = -ang
            return ang
        }
        val theta1 = angle(1f, 0f, (x1p - cxp) / rxs, (y1p - cyp) / rys)
        var dTheta = angle((x1p - cxp) / rxs, (y1p - cyp) / rys, (-x1p - cxp) / rxs, (-y1p - cyp) / rys)
        // A dTheta of 90 with sweep false becomes -270, which goes the long way round.
        if (!sweep && dTheta > 0) dTheta -= 360f else if (sweep && dTheta < 0) dTheta += 360f
        var a = Math.toRadians(theta1.toDouble()); val a2 = a + Math.toRadians(dTheta.toDouble())
        fun ptX(rad: Double) = cx + rxs * cos(rad).toFloat() * cosP - rys * sin(rad).toFloat() * sinP
        fun ptY(rad: Double) = cy + rxs * cos(rad).toFloat() * sinP + rys * sin(rad).toFloat() * cosP
        // Split the arc into segments of at most 90 degrees, each approximated by one cubic.
        val segs = ceil((abs(dTheta) / 90).toDouble()).toInt().coerceAtLeast(1)
        // With dTheta = -270 there are 3 segments of -90 degrees; a zero sweep still gets one
        // segment.
        val step = (a2 - a) / segs
        // Control-handle factor for one segment; for a 90-degree step it is about 0.552.
        val t = 4f / 3f * tan(step / 4).toFloat()
        // Joins the current point to the computed start of the arc, which equals it up to
        // rounding.
        p.lineTo(ptX(a), ptY(a))
        repeat(segs) {
            val b = a + step
            // These are the tangents, the derivatives of ptX and ptY, at the start and end of the
            // segment; scaled by t, they place the two control points.
            val d1x = -rxs * sin(a).toFloat() * cosP - rys * cos(a).toFloat() * sinP
            val d1y = -rxs * sin(a).toFloat() * sinP + rys * cos(a).toFloat() * cosP
            val d2x = -rxs * sin(b).toFloat() * cosP - rys * cos(b).toFloat() * sinP
            val d2y = -rxs * sin(b).toFloat() * sinP + rys * cos(b).toFloat() * cosP
            p.cubicTo(
                ptX(a) + t * d1x, ptY(a) + t * d1y,
                ptX(b) - t * d2x, ptY(b) - t * d2y,
                ptX(b), ptY(b),
            )
            a = b
        }
    }
}
