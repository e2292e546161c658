/*
 * Defines the brand colours and wraps content in MaterialTheme with those colours and a
 * right-to-left layout. Only some constants feed the colour scheme. Others, such as the gold and
 * sign colours, are imported directly by screens for tints and messages.
 */
package ir.ixleza.merchant.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

val IxlezaPrimary = Color(0xFF1B3A6B)
val ixlezaGold = Color(0xFFC9A227)
val IxlezaGoldDot = Color(0xFFE3C565)
val GoldFoil1 = Color(0xFFF6E7A1)
val GoldFoil2 = Color(0xFFD9B44A)
val GoldFoil3 = Color(0xFFB8902C)
val GoldFoil4 = Color(0xFF8C6A1C)
val ixlezaSuccess = Color(0xFF1E8E3E)
val signGreen = Color(0xFF17A35A)
val SignRed = Color(0xFFD93025)
val SignAmber = Color(0xFFE8A100)

/**
 * Built once at file level and shared by every IxlezaTheme call. Roles not listed keep the
 * light-scheme defaults.
 */
private val Colors = lightColorScheme(
    primary = IxlezaPrimary,
    onPrimary = Color.White,
    secondary = ixlezaGold,
    onSecondary = Color.Black,
    tertiary = signGreen,
    error = SignRed,
    background = Color(0xFFF6F7FB),
    surface = Color.White,
    surfaceVariant = Color(0xFFECEFF5),
)

/** The app theme; the app is Persian, so content is laid out right to left. */
@Composable
fun IxlezaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors) {
        // Right-to-left is forced whatever the device locale, so Row and start or end alignments
        // mirror for all themed content.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = content)
    }
}
