/*
 * Draws the footer under a paged transaction list from state the caller owns and only reads here:
 * a small spinner while more rows load, otherwise, when the current page is below the page count,
 * a hint with how many transactions are not yet listed.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.Txn
import ir.ixleza.merchant.ui.Fmt

class TransactionsFooterItem(
    private val filtered: List<Txn>,
    private val loadingMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val totalPages: MutableState<Int>,
    private val total: MutableState<Int>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 14.dp),
            Alignment.Center
        ) {
            // Loading is checked first, so the hint stays hidden during a fetch; at page 3 of 3
            // neither branch runs and the box stays empty but keeps its padding.
            if (loadingMore.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
            } else if (page.value < totalPages.value) {
                // The count is total minus the rows in filtered, so 120 total with 50 rows gives
                // 70.
                Text(
                    text = Fmt.fa(total.value - filtered.size) + " تراکنش دیگر — برای نمایش ادامه بروید",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp
                )
            }
        }
    }
}
