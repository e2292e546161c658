/*
 * Lays out the merchant's receive screen in Compose. The screen shows a header, then the QR code
 * or a loading placeholder, then the store name. After those come an optional payment-code chip,
 * an optional account line and an optional ad banner, and finally share, poster and scanner
 * entries. receiveQrContent draws everything from its parameters and keeps no state of its own
 * except one remembered share handler. ReceiveEntry draws the two tappable entry rows, and
 * sharePaymentCode builds a plain-text send intent and opens a chooser. Taps leave through
 * onOpenPosterStudio, onScanReceipt and the onPayMerchant callback handed to AdBanner.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.content.Intent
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.AdsData
import ir.ixleza.merchant.data.DashboardMerchant
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.AdBanner
import ir.ixleza.merchant.ui.components.LoadingBox
import ir.ixleza.merchant.ui.components.MerchantLogo

/**
 * Draws the receive content from its inputs, and each absent input picks a fallback. A null
 * qrBitmap shows the loading box, a blank code hides the chip, and a null merchant uses a
 * placeholder store name and hides the account line. A null payload makes the share button do
 * nothing. Because ads.value is read during composition, a change to that state recomposes this
 * content.
 */
@Composable
internal fun receiveQrContent(
    qrBitmap: Bitmap?,
    code: String,
    merchant: DashboardMerchant?,
    onPayMerchant: (String) -> Unit,
    payload: String?,
    ctx: Context,
    onOpenPosterStudio: () -> Unit,
    onScanReceipt: () -> Unit,
    ads: MutableState<AdsData?>
) {
            // All children are centred horizontally inside this padded column, so rows narrower
            // than the width, such as the header and the chip, sit in the middle.
            val columnModifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp)

            // Outer column
            Column(columnModifier, Arrangement.Top, Alignment.CenterHorizontally) {

            // Header row: logo and wallet title
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            MerchantLogo(40.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                "کیف پول الکترونیک نمونه",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            }

            Spacer(Modifier.height(14.dp))
            // Each branch is its own group. The QR box and the loading placeholder therefore
            // never reuse each other's slots when the bitmap arrives or is cleared.
            if (qrBitmap != null) {
                // Order matters: clip comes before background so the white fill gets rounded
                // corners. Padding comes after background so the QR sits inside a 14dp white
                // margin. aspectRatio(1.0f) makes the box as tall as it is wide.
                val qrModifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.0f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White)
                    .padding(14.dp)
                Box(qrModifier, contentAlignment = Alignment.Center) {
                // The image fills the padded inner area of the square box, so the code's size
                // follows the screen width minus the column and box padding.
                Image(
                    qrBitmap.asImageBitmap(),
                    "بارکد پرداخت فروشگاه",
                    Modifier.fillMaxSize(),
                )
                }
            } else {
                // Shown for as long as qrBitmap is null, which is also the case when bitmap
                // creation has not finished.
                LoadingBox(text = "در حال ساخت بارکد…")
            }

            Spacer(Modifier.height(12.dp))

            // Store name row
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            val iconBoxModifier = Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
            Box(iconBoxModifier, contentAlignment = Alignment.Center) {
            Icon(
                Icons.Filled.Storefront,
                null,
                Modifier.size(14.dp),
                MaterialTheme.colorScheme.primary,
            )
            }
            Spacer(Modifier.width(7.dp))
            // Falls back to the placeholder name both when merchant is null and when its storeName
            // is null.
            val storeName = merchant?.storeName ?: "فروشگاه نمونه"
            Text(
                storeName,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            }
            Spacer(Modifier.height(7.dp))

            // Payment code chip, shown only when a code is present
            // A blank code, including one made only of whitespace, hides the chip and the 4dp
            // spacer after it.
            if (code.isNotBlank()) {
                // Same clip-then-background-then-padding order as the QR box, so the tinted fill
                // is rounded and the text sits 10dp by 6dp inside it.
                val codeChipModifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.07f))
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                Row(codeChipModifier, Arrangement.Start, Alignment.CenterVertically) {
                Text(
                    "کد پرداخت: " + Fmt.compactCode(code),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(6.dp))
                Icon(
                    Icons.Filled.ContentCopy,
                    "کپی کد پرداخت",
                    Modifier.size(14.dp).clip(RoundedCornerShape(6.dp)).padding(0.dp),
                    MaterialTheme.colorScheme.primary,
                )
                }
                Spacer(Modifier.height(4.dp))
            }
            Text(
                "مشتری با اپ نمونه این بارکد را اسکن می\u200cکند",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
            )
            // takeIf turns a blank value into null, so a missing merchant, a null field and a
            // value such as "   " all hide the account line alike.
            val accountNumberPretty = merchant?.accountNumberPretty?.takeIf { it.isNotBlank() }
            // The optional account line is its own group, so its presence does not shift later
            // slots.
            if (accountNumberPretty != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "شماره حساب تسویه: " + accountNumberPretty,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                )
            }
            val adData = ads.value
            // The banner needs all three conditions: data loaded, the enabled flag set and at
            // least one item. A loaded but disabled or empty ad set takes no space, not even the
            // 12dp spacer.
            if (adData != null && adData.enabled && adData.items.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // onPayMerchant is only passed through here; this content never calls it itself.
                AdBanner(adData, onPayMerchant)
            }
            Spacer(Modifier.height(10.dp))

            // Share button; the click handler is remembered per payload, merchant and context
            val shareShape = RoundedCornerShape(12.dp)
            val shareModifier = Modifier.fillMaxWidth()
            // The share handler is cached in the composition and rebuilt only when payload,
            // merchant or ctx changes. Dropping a key here would let a click share an older
            // payload or store name.
            val onShareClick = remember(payload, merchant, ctx) { { sharePaymentCode(payload, merchant, ctx) } }
            // The remembered lambda is passed as onClick, so the button keeps the same handler
            // across recompositions until one of the three keys changes.
            OutlinedButton(onShareClick, shareModifier, shape = shareShape) {
                Icon(Icons.Filled.Share, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("اشتراک‌گذاری کد پرداخت", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))

            // Poster studio entry
            val posterShape = RoundedCornerShape(14.dp)
            // The low-alpha primary tint and the stronger 0.35 border mark the poster entry as the
            // highlighted option, while the scan entry below uses a transparent surface.
            val posterColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.06f)
            val posterBorder = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f))
            // Clipping before clickable keeps the click ripple inside the 14dp rounded shape
            // instead of spilling into square corners.
            Surface(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(onClick = onOpenPosterStudio),
                posterShape,
                posterColor,
                border = posterBorder,
            ) { ReceiveEntry(Icons.Filled.Print, "پوستر چاپی پیشخوان", "ساخت، ذخیره و چاپ پوستر بارکد فروشگاه") }
            Spacer(Modifier.height(10.dp))

            // Receipt scanner entry
            val scanShape = RoundedCornerShape(14.dp)
            // Same clip-then-clickable order as the poster entry, so the ripple follows the
            // rounded corners even though the surface itself is transparent.
            val scanModifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable(onClick = onScanReceipt)
            Surface(
                scanModifier,
                scanShape,
                Color.Transparent,
            ) { ReceiveEntry(Icons.Filled.QrCodeScanner, "اسکن رسید مشتری", "بررسی اصالت رسید پرداخت") }
            }
}

/** Content of the poster studio and receipt scanner entries: icon, title and a hint line. */
@Composable
private fun ReceiveEntry(icon: ImageVector, title: String, hint: String) {
    // The icon and the two text lines are centred vertically against each other, and the hint line
    // sits directly under the title with no spacer.
    Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
        }
    }
}

    /**
     * Does nothing when payload is null, so a tap before the payload exists opens no share sheet.
     * The merchant is read at click time through the remembered handler's captured values.
     */
    private fun sharePaymentCode(payload: String?, merchant: DashboardMerchant?, ctx: Context) {
        if (payload != null) {
            // ACTION_SEND with type text/plain carries the message in EXTRA_TEXT. The text is a
            // prefix naming the store, a newline, then the raw payload, and a null storeName falls
            // back to a generic word.
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.setType("text/plain")
            val storeName = merchant?.storeName ?: "فروشگاه"
            sendIntent.putExtra(Intent.EXTRA_TEXT, "پرداخت به " + storeName + " با نمونه:\n" + payload)
            // A failure to open the chooser is ignored.
            runCatching {
                // createChooser wraps the intent so the user picks a target app on each share, and
                // the result of runCatching is discarded.
                ctx.startActivity(Intent.createChooser(sendIntent, "اشتراک کد پرداخت"))
            }
        }
    }
