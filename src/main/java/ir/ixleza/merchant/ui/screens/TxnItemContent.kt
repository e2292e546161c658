/*
 * Renders the transaction at a given lazy-list index as a bordered rounded card holding a TxnRow,
 * passing a click handler bound to that transaction's reference and a flag set when the reference
 * equals pulseRef.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ixleza.merchant.data.Txn
import ir.ixleza.merchant.ui.components.TxnRow

class TxnItemContent(
    private val items: List<Txn>,
    private val pulseRef: String?,
    private val onTxn: (String) -> Unit
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Transactions without a reference are not shown
        val reference = items[index].reference ?: return
        Surface(
            Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
            RoundedCornerShape(14.dp),
            MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            // The handler is remembered per callback and reference so recompositions reuse it;
            // since reference is non-null here, a null pulseRef never flags a row.
            TxnRow(items[index], remember(onTxn, reference) { { onTxn(reference) } }, items[index].reference == pulseRef)
        }
    }
}
