/*
 * Renders how many evidence entries an achievement has as a small bold green label, with the count
 * passed as a Long through Fmt.fa.
 */
package ir.ixleza.merchant.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.ixleza.merchant.data.Achievement
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.theme.signGreen

@Composable
fun AchievementEvidenceLabel(achievement: Achievement) {
    Text(
        text = Fmt.fa(achievement.evidence.size.toLong()),
        color = signGreen,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
    )
}
