/*
 * Supplies a capture button's caption, showing the retake label once captured is non-null and the
 * take-photo label otherwise. The RowScope receiver limits its use to Row content.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class RegDocsStepCaptionText(
    private val captured: String?,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (captured != null) "دوباره" else "عکس گرفتن",
            fontSize = 12.5.sp,
        )
    }
}
