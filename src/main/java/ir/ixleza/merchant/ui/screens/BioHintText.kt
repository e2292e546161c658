/*
 * Shows one line of small, muted hint text whose wording depends only on canBio: with biometrics
 * it invites the user to enable touch-free sign-in, and without them it says sign-in uses the PIN.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Pure hint text (no state). */
internal class BioHintText(
    private val canBio: Boolean,
) {

    @Composable
    operator fun invoke() {
        Text(
        if (canBio) "این دستگاه را برای ورود بی‌لمس فعال کنید."
        else "این دستگاه بیومتریک پشتیبانی نمی‌کند — ورود با پین.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 10.sp,
    )
    }
}
