/*
 * Shows a horizontal row of ad cards. Each card is made tappable, and given a pay chip, only when
 * its ad has a non-blank merchant code, which it passes to onPayMerchant. UrlThumb supplies each
 * card's picture. It loads the bitmap through NotifArt.loadBitmap on the IO dispatcher and shows
 * an emoji box when there is nothing to draw.
 */
package ir.ixleza.merchant.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.AdItem
import ir.ixleza.merchant.data.AdsData
import ir.ixleza.merchant.data.NotifArt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * نوار تبلیغات صفحهٔ دریافت. هر آگهی که کد پذیرنده دارد با لمس به پرداخت به همان پذیرنده می‌رود.
 * با چند آگهی، کارت‌ها افقی ورق می‌خورند.
 */
@Composable
fun AdBanner(ads: AdsData, onPayMerchant: (String) -> Unit) {
    // One ad fills the row's width. With more than one, each card takes 86% of it, so part of the
    // next card shows at the edge.
    val single = ads.items.size == 1
    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are keyed by id, so ids must be unique: LazyRow rejects duplicate keys.
        items(ads.items, key = { it.id }) { ad ->
            AdCard(ad, if (single) Modifier.fillParentMaxWidth() else Modifier.fillParentMaxWidth(0.86f), onPayMerchant)
        }
    }
}

@Composable
private fun AdCard(ad: AdItem, modifier: Modifier, onPayMerchant: (String) -> Unit) {
    // A blank code counts as none, so no click handler and no chip are added.
    val code = ad.merchantCode?.takeIf { it.isNotBlank() }
    // Clipping comes before clickable so the touch ripple stays inside the rounded corners.
    Surface(
        modifier = modifier.clip(RoundedCornerShape(16.dp))
            .then(if (code != null) Modifier.clickable { onPayMerchant(code) } else Modifier),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.05f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            UrlThumb(ad.imageUrl, 48)
            Spacer(Modifier.width(10.dp))
            // The weight makes the text column take the space left after the thumbnail and chip,
            // so long titles are cut with an ellipsis instead of pushing the chip out.
            Column(Modifier.weight(1f)) {
                Text(ad.title, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                ad.subtitle?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, lineHeight = 14.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // The chip is only a visual hint; the tap is handled by the whole card.
            if (code != null) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "پرداخت",
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Square thumbnail of a picture address, loaded off the main thread; a tinted box with 📣 while it
 * loads, and when there is no address or no picture.
 */
@Composable
internal fun UrlThumb(url: String?, sizeDp: Int) {
    val ctx = LocalContext.current
    // A new url relaunches the loader. The previous bitmap stays shown until the new load
    // finishes, while a blank or null url sets it to null.
    val bmp by produceState<Bitmap?>(null, url) {
        value = url?.takeIf { it.isNotBlank() }?.let {
            // Any failure while loading becomes null, so the placeholder is shown instead of an
            // error.
            withContext(Dispatchers.IO) { runCatching { NotifArt.loadBitmap(ctx, it) }.getOrNull() }
        }
    }
    Box(
        Modifier.size(sizeDp.dp).clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)),
        contentAlignment = Alignment.Center,
    ) {
        val b = bmp
        // Crop fills the square without stretching. The emoji scales with the box, so sizeDp 48
        // gives 20sp.
        if (b != null) Image(b.asImageBitmap(), null, Modifier.size(sizeDp.dp), contentScale = ContentScale.Crop)
        else Text("📣", fontSize = (sizeDp / 2.4f).sp)
    }
}
