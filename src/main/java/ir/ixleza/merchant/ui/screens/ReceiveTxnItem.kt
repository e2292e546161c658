/*
 * Renders one transaction row of a lazy list: it picks the transaction by index and wraps
 * receiveTxnContent in a rounded, bordered card.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.ixleza.merchant.data.FeedTxn

@Composable
internal fun LazyItemScope.receiveTxnItem(
    items: List<FeedTxn>,
    index: Int,
    pulseRef: String?,
    onTxn: (String) -> Unit,
) {
    // index must be within the bounds of items, or this throws IndexOutOfBoundsException.
    val t = items[index]
    // 4 dp of vertical padding on each row gives 8 dp between adjacent cards.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            1.dp, MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        // pulseRef and onTxn pass through unchanged.
        receiveTxnContent(t, pulseRef, onTxn)
    }
}
