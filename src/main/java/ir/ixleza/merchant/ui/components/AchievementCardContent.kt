/*
 * Renders the coupon section of an achievement card: a status pill, the coupon code that copies to
 * the clipboard when tapped, and, only for ACTIVE coupons, a collapsible form for entering a code
 * and submitting it. Form state comes in as MutableState objects from the caller, so this code
 * only reads and writes them and their values persist as long as the caller keeps them. Submitting
 * hands that state to redeem as getter and setter lambdas along with the scope and callbacks. The
 * private composables below draw the individual labels.
 */
package ir.ixleza.merchant.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.Achievement
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.theme.signGreen
import kotlinx.coroutines.CoroutineScope

/**
 * The couponStatus string drives the layout: "ACTIVE" tints the pill and shows the form toggle,
 * and any other value, including null, shows only the pill, code and footer.
 */
@Composable
fun AchievementCardContent(
    a: Achievement,
    context: Context,
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    scope: CoroutineScope,
    redeemCode: MutableState<String>,
    redeeming: MutableState<Boolean>,
    openRedeem: MutableState<Boolean>,
    onRedeemed: () -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // Coupon banner
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Redeem, null, modifier = Modifier.size(14.dp), tint = signGreen)
            Spacer(Modifier.width(6.dp))
            Text("کوپن صادر شد", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = signGreen)
            // The weighted spacer takes up the free width, which pushes the status pill to the far
            // end of the row.
            Spacer(Modifier.weight(1f))
            // An ACTIVE coupon gets a 10% alpha signGreen pill. Every other status falls back to
            // the neutral surfaceVariant.
            Surface(shape = RoundedCornerShape(999.dp),
                color = if (a.couponStatus == "ACTIVE") signGreen.copy(alpha = 0.10f)
                        else MaterialTheme.colorScheme.surfaceVariant) {
                AchievementStatusLabel(a)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Coupon code display — حتی اگر REDEEMED/EXPIRED باشد هم کد را نمایش بده
        Surface(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).clickable {
                // Tapping copies the raw couponCode whatever the status, then confirms with a
                // short toast.
                clipboard.setText(androidx.compose.ui.text.AnnotatedString(a.couponCode))
                Toast.makeText(context, "کد کوپن کپی شد", Toast.LENGTH_SHORT).show()
            },
            shape = RoundedCornerShape(9.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)),
        ) {
            AchievementCouponText(a)
        }
        // Redeem form اگر فعال باشد
        if (a.couponStatus == "ACTIVE") {
            // Anything other than exactly "ACTIVE" skips this whole block, so used or expired
            // coupons cannot open the form.
            Spacer(Modifier.height(8.dp))
            // toggle redeem form
            Surface(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp))
                    .clickable { openRedeem.value = !openRedeem.value },
                shape = RoundedCornerShape(9.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
            ) {
                AchievementRedeemToggleLabel(a, openRedeem.value)
            }
            if (openRedeem.value) {
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = redeemCode.value,
                        onValueChange = { redeemCode.value = Fmt.en(it).uppercase().take(20) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                        placeholder = { RedeemCodePlaceholder() },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        textStyle = TextStyle(fontSize = 12.sp, letterSpacing = 1.sp),
                        shape = RoundedCornerShape(10.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(
                        onClick = {
                            redeem(context, a, scope, { redeemCode.value }, { redeeming.value }, { redeeming.value = it }, onRedeemed) {
                                openRedeem.value = it
                            }
                        },
                        enabled = !redeeming.value,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.height(52.dp),
                    ) { AchievementRedeemButtonContent(redeeming) }
                }
            }
        }
        // توضیح
        Spacer(Modifier.height(6.dp))
        // The footer always shows its notice. When couponExpiresAt is non-null, it adds the expiry
        // date from Fmt.jalaliShort and the time from Fmt.clockFa; when it is null, nothing is
        // added.
        Text(
            "مبلغ کوپن پس از ارائه در پذیرنده، از صندوق جوایز نمونه‌پی به حساب او واریز می‌شود" +
                (a.couponExpiresAt?.let { " — اعتبار تا ${Fmt.jalaliShort(it)} ${Fmt.clockFa(it)}" } ?: ""),
            fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 13.5.sp)
    }
}

// ── برچسب‌های کارت کوپن ────────────────────────────────────────────────────

@Composable
private fun AchievementStatusLabel(a: Achievement) {
    // The green text colour depends only on ACTIVE, matching the pill background chosen by the
    // caller.
    val active = a.couponStatus == "ACTIVE"
    Text(
        when (a.couponStatus) {
            "ACTIVE" -> "فعال"
            "REDEEMED" -> "استفاده شده"
            "EXPIRED" -> "منقضی"
            else -> a.couponStatus ?: "—"
        },
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (active) signGreen else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** The code reads left to right inside the right-to-left layout. */
@Composable
private fun AchievementCouponText(a: Achievement) {
    Text(
        a.couponCode,
        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
        style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr, letterSpacing = 2.sp),
    )
}

/**
 * Shows the closed-state prompt with the coupon amount, or the close prompt when open. The arrow
 * turns 180 degrees when open, so it points up.
 */
@Composable
private fun AchievementRedeemToggleLabel(a: Achievement, open: Boolean) {
    Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (open) "بستن فرم استفاده" else "استفاده از کوپن ${Fmt.fa(a.amountToman ?: 0L)} تومانی نزد پذیرنده",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        Icon(
            Icons.Filled.ExpandMore, null,
            modifier = Modifier.size(16.dp).rotate(if (open) 180f else 0f),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

@Composable
private fun RedeemCodePlaceholder() {
    Text("کد پذیرنده محل استفاده", fontSize = 11.sp)
}

/**
 * Reads redeeming on each recomposition, so the button shows a small spinner while a redeem is
 * running and the submit label otherwise.
 */
@Composable
private fun AchievementRedeemButtonContent(redeeming: MutableState<Boolean>) {
    if (redeeming.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    else Text("ثبت", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
