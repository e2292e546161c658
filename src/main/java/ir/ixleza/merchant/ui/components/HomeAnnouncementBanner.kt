/*
 * Draws a tappable announcement card with a thumbnail, a one-line title and an optional two-line
 * body, plus a close button. The whole card calls onClick, while the close icon calls onDismiss;
 * the composable itself holds no state.
 */
package ir.ixleza.merchant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** بنر اطلاعیهٔ بالای خانه: لمس کارت اطلاعیه را باز می‌کند، ضربدر آن را می‌بندد. */
@Composable
fun HomeAnnouncementBanner(
    title: String,
    body: String,
    thumbUrl: String?,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Padding comes before clip, so the 12dp margin lies outside the touch area, and clip comes
    // before clickable, so the ripple follows the rounded corners. Surface receives the same shape
    // again so that its border is drawn along it.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)),
    ) {
        // No end padding is set, because the close IconButton already brings its own touch area at
        // that edge.
        Row(Modifier.padding(start = 10.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The thumbnail slot takes thumbUrl, which may be null, and the size 40.
            UrlThumb(thumbUrl, 40)
            Spacer(Modifier.width(10.dp))
            // The text column takes the width left between the thumbnail and the close button,
            // truncating the title at one line and the body at two.
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank body is left out, so a title-only announcement stays a single line tall.
                if (body.isNotBlank()) {
                    Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp, lineHeight = 15.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // The close button handles its own tap, which reaches onDismiss rather than the card's
            // onClick.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, "بستن اطلاعیه", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
