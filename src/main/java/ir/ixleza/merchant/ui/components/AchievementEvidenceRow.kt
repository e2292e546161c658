/*
 * Builds the header row of an achievement's evidence section: a check icon, a caption, a pill with
 * the evidence count from AchievementEvidenceLabel, and a chevron at the far edge. The chevron's
 * rotation and accessibility text follow openEvidence, which this row only reads; nothing here
 * writes the flag or handles clicks.
 */
package ir.ixleza.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.ixleza.merchant.data.Achievement
import ir.ixleza.merchant.ui.theme.signGreen

@Composable
fun AchievementEvidenceRow(achievement: Achievement, openEvidence: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description; it is tinted with the theme
        // green at 80% opacity.
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = signGreen.copy(0.8f),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "معرفی\u200cهای من",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
        Spacer(Modifier.width(5.dp))
        // A 999.dp corner radius is more than half of any realistic height, so the count's
        // background is drawn as a full pill.
        Surface(
            shape = RoundedCornerShape(999.dp),
            color = signGreen.copy(alpha = 0.10f),
        ) {
            AchievementEvidenceLabel(achievement)
        }
        // This weighted spacer takes all leftover width, which pushes the chevron to the row's end
        // edge.
        Spacer(Modifier.weight(1f))
        // When open, the chevron turns 180 degrees and the description switches, so screen readers
        // hear the text that matches the current state.
        Icon(
            Icons.Filled.ExpandMore,
            contentDescription = if (openEvidence.value) "بستن فهرست" else "باز کردن فهرست",
            modifier = Modifier.size(16.dp).rotate(if (openEvidence.value) 180f else 0f),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
