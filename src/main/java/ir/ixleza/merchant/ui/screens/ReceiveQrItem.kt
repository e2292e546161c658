/*
 * Renders the QR section as one lazy-list item: a rounded, bordered card between fixed vertical
 * gaps, with every input forwarded unchanged to receiveQrContent, which draws what the card holds.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.ixleza.merchant.data.AdsData
import ir.ixleza.merchant.data.DashboardMerchant

/**
 * Nothing here reads or changes the parameters, so ads stays a mutable state owned by the caller.
 */
@Composable
internal fun LazyItemScope.receiveQrItem(
    qrBitmap: Bitmap?,
    code: String,
    merchant: DashboardMerchant?,
    onPayMerchant: (String) -> Unit,
    payload: String?,
    ctx: Context,
    onOpenPosterStudio: () -> Unit,
    onScanReceipt: () -> Unit,
    ads: MutableState<AdsData?>,
) {
    // The gap above is 12 dp and the gap below is 14 dp.
    Spacer(Modifier.height(12.dp))
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            1.dp, MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        // onOpenPosterStudio and onScanReceipt are both () -> Unit, so swapping them would still
        // compile.
        receiveQrContent(
            qrBitmap,
            code,
            merchant,
            onPayMerchant,
            payload,
            ctx,
            onOpenPosterStudio,
            onScanReceipt,
            ads,
        )
    }
    Spacer(Modifier.height(14.dp))
}
