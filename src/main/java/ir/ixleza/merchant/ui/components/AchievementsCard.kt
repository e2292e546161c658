/*
 * Shows a merchant's referral achievements as cards, lets the merchant claim a completed reward,
 * and lets them redeem a coupon that has been issued. MerchantAchievementsSection owns the loaded
 * list and one claimingId shared by all cards. It loads data through reloadAchievements, filters
 * the rows, and builds one AchievementCard per visible row. Each card works out its progress
 * percentage and status flags from its row, then picks which panels to show. Claiming and
 * redeeming both call the API in a coroutine and report the outcome with a Toast. On success they
 * reload the whole list, so cards show the server's new status rather than a local edit.
 */
package ir.ixleza.merchant.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.Achievement
import ir.ixleza.merchant.data.AchievementEvidence
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.ClaimBody
import ir.ixleza.merchant.data.RedeemBody
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.callApi
import java.util.UUID
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.theme.signGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * بخش دستاوردهای پذیرنده. فهرست با حداکثر دو تلاش مجدد (پس از ۴۰۰ و ۸۰۰ میلی‌ثانیه)
 * بارگذاری می‌شود؛ اگر همه شکست بخورند، فهرست قبلی می‌ماند یا در نبودِ آن خالی می‌شود.
 */
@Composable
fun MerchantAchievementsSection(
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means not loaded yet, and the section draws nothing until the first reload ends, either
    // with data or with an empty list.
    var achievements by remember { mutableStateOf<List<Achievement>?>(null) }
    // Holds the id of the one achievement being claimed. It is a single value shared by every
    // card, so at most one claim runs at a time.
    var claimingId by remember { mutableStateOf<String?>(null) }

    // Runs once when the section enters composition. The getter lambda lets reloadAchievements
    // read the list as it is after its retries, not the value captured at launch.
    LaunchedEffect(Unit) { reloadAchievements({ achievements }) { achievements = it } }

    // While the list is still null the section returns before drawing anything, header included.
    val rows = achievements ?: return

    // دستاوردهای گرفته‌شده فقط وقتی نمایش داده می‌شوند که کوپن فعال داشته باشند.
    val visible = rows.filterNot {
        // A claimed row stays only if its reward kind is exactly COUPON with a non-blank code
        // whose status is ACTIVE. Claimed wallet credits and inactive or codeless coupons drop
        // out. Rows with any other status always stay.
        it.status == "CLAIMED" && (it.rewardKind != "COUPON" || it.couponCode.isNullOrBlank() || it.couponStatus != "ACTIVE")
    }
    // When every row is filtered out, the whole section, header included, is hidden.
    if (visible.isEmpty()) return
    val activeCount = visible.size
    // The total counts every visible row, including claimed coupons, while the first number counts
    // only COMPLETED ones. For example, three visible rows with one completed and one claimed show
    // as 1 of 3.
    val completedCount = visible.count { it.status == "COMPLETED" }

    Column(modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(signGreen.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) { Text("✨", fontSize = 15.sp) }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "رویدادهای ستاره‌پی",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    "ویژهٔ پذیرنده‌ها — جایزه برای هر مشتری‌ای که با کد فروشگاه شما ثبت‌نام و پرداخت می‌کند",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    lineHeight = 15.sp,
                )
            }
            Surface(shape = RoundedCornerShape(9.dp), color = signGreen.copy(alpha = 0.10f)) {
                Text(
                    "${Fmt.fa(completedCount)} از ${Fmt.fa(activeCount)} فعال",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = signGreen,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        for (a in visible) {
            val id = a.id
            val isClaiming = claimingId == id
            // Keyed on scope, ctx and the row. A reload that delivers a new row object therefore
            // builds a fresh lambda capturing the new id.
            val onClaim = remember(scope, ctx, a) {
                {
                    // While any claim is running, taps on other cards are ignored. The claiming
                    // card's own button is also disabled through its claiming flag.
                    if (claimingId == null) {
                        claimingId = id
                        scope.launch {
                            when (val out = callApi { ServiceLocator.api.merchantClaimAchievement(ClaimBody(id)) }) {
                                is ApiOutcome.Ok -> {
                                    // A success with no body or no kind is treated as a coupon
                                    // when choosing the toast text.
                                    val kind = out.data?.kind ?: "COUPON"
                                    Toast.makeText(
                                        ctx,
                                        if (kind == "COUPON") "کوپن جایزه شما صادر شد 🎁 کد آن در همین کارت است" else "جایزه به کیف پول شما واریز شد 🎉",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                    // The reload runs inside this same coroutine, before
                                    // claimingId is cleared. The spinner therefore stays until the
                                    // refreshed list arrives or all three attempts have been made.
                                    reloadAchievements({ achievements }) { achievements = it }
                                }
                                is ApiOutcome.Err -> Toast.makeText(
                                    ctx,
                                    out.message ?: "خطا در دریافت جایزه؛ دوباره تلاش کنید",
                                    Toast.LENGTH_LONG,
                                ).show()
                                is ApiOutcome.Fail -> Toast.makeText(ctx, "ارتباط با سرور برقرار نشد", Toast.LENGTH_SHORT).show()
                            }
                            // Reached after each of the three outcomes, which frees the guard for
                            // the next claim.
                            claimingId = null
                        }
                    }
                }
            }
            // Keyed only on scope. It starts its own coroutine because redeem calls it as a plain
            // callback from inside its own launch.
            val onRedeemed = remember<() -> Unit>(scope) {
                { scope.launch { reloadAchievements({ achievements }) { achievements = it } } }
            }
            AchievementCard(
                achievement = a,
                claiming = isClaiming,
                onClaim = onClaim,
                onRedeemed = onRedeemed,
            )
            Spacer(Modifier.height(10.dp))
        }
        Text(
            "با هر مشتری‌ای که با کد فروشگاه شما ثبت‌نام کند، حسابش را شارژ کند و اولین پرداختش را انجام دهد، یک قدم جلو می‌روید.",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
            fontSize = 10.sp,
            lineHeight = 15.sp,
        )
        Spacer(Modifier.height(4.dp))
    }
}

// سه تلاش با فاصلهٔ ۴۰۰ و ۸۰۰ میلی‌ثانیه؛ در شکست نهایی فقط وقتی داده‌ای نیست فهرست خالی می‌شود.
private suspend fun reloadAchievements(
    current: () -> List<Achievement>?,
    setter: (List<Achievement>) -> Unit,
) {
    // Attempts are numbered 0, 1 and 2. The loop waits 400 ms after the first failure and 800 ms
    // after the second, and does not wait after the third, so at most 1200 ms of waiting is added
    // to three calls.
    repeat(3) { attempt ->
        val out = callApi { ServiceLocator.api.merchantAchievements() }
        if (out is ApiOutcome.Ok) {
            // An Ok with no body counts as an empty list and still ends the retries.
            setter(out.data?.achievements ?: emptyList())
            return
        }
        if (attempt < 2) delay(400L * (attempt + 1))
    }
    // After three failures, a list loaded earlier is kept. Only a first load that never succeeded
    // becomes an empty list, which hides the section instead of leaving it unloaded.
    if (current() == null) setter(emptyList())
}

@Composable
private fun AchievementCard(
    achievement: Achievement,
    claiming: Boolean,
    onClaim: () -> Unit,
    onRedeemed: () -> Unit,
) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    val evidenceOpen = remember { mutableStateOf(false) }

    // فرم استفادهٔ کوپن (حالت گرفته‌شده)
    val redeemOpen = remember { mutableStateOf(false) }
    val redeemCode = remember { mutableStateOf("") }
    val redeeming = remember { mutableStateOf(false) }

    // Progress is capped at the threshold and then scaled. Progress 2 of threshold 5 gives 40, and
    // progress 7 of 5 gives 100. A threshold of zero or less shows as full, which also avoids
    // dividing by zero.
    val pct = if (achievement.threshold > 0) {
        (minOf(achievement.progress, achievement.threshold).toFloat() / achievement.threshold * 100).toInt()
    } else {
        100
    }
    val isCompleted = achievement.status == "COMPLETED"
    val isClaimed = achievement.status == "CLAIMED"
    // Any kind other than WALLET_CREDIT counts as a coupon here, a null rewardKind included.
    val isCoupon = achievement.rewardKind != "WALLET_CREDIT"

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(),
        shape = RoundedCornerShape(16.dp),
        color = if (isCompleted) signGreen.copy(alpha = 0.06f) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            1.dp,
            if (isCompleted) signGreen.copy(alpha = 0.40f) else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Column(Modifier.padding(horizontal = 13.dp, vertical = 12.dp)) {
            // ردیف بالا: آیکون + عنوان + پاداش.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(
                            if (isCompleted) signGreen.copy(alpha = 0.15f)
                            else MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // A missing icon falls back to a gift emoji.
                    Text(achievement.icon ?: "🎁", fontSize = 19.sp)
                }
                Spacer(Modifier.width(9.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        achievement.title,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    achievement.subtitle?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            lineHeight = 14.5.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        Fmt.fa(achievement.amountToman ?: 0L),
                        color = if (isCompleted) signGreen else MaterialTheme.colorScheme.onBackground,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        if (isCoupon) "اعتبار کوپن — تومان" else "تومان جایزه",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 8.5.sp,
                    )
                    // Only coupons state where they can be spent. A missing category name falls
                    // back to the all-merchants wording.
                    if (isCoupon) Text(
                        "در ${achievement.redeemCategoryName ?: "همه پذیرنده‌ها"}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.9f),
                        fontSize = 8.5.sp,
                    )
                }
            }

            // پروگرس بار + وضعیت (هنگامی که هنوز گرفته نشده)
            if (!isClaimed) {
                // Claimed rows skip the bar and the counts and show either the coupon panel or the
                // footer further down.
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(fraction = pct.coerceIn(0, 100) / 100f)
                            .height(8.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(
                                if (isCompleted) Brush.horizontalGradient(listOf(signGreen, signGreen.copy(alpha = 0.7f)))
                                else Brush.horizontalGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)))
                            )
                    )
                }
                Spacer(Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(
                        "${Fmt.fa(achievement.progress.toLong())} از ${Fmt.fa(achievement.threshold.toLong())} معرفی فعال",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.5.sp,
                    )
                    Spacer(Modifier.weight(1f))
                    if (isCompleted) {
                        Text("فعال شد 🎉", color = signGreen, fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
                    } else {
                        // A step count sent by the server is preferred. Otherwise it is threshold
                        // minus progress, for example 5 − 3 = 2.
                        val remaining = achievement.stepsRemaining ?: (achievement.threshold - achievement.progress)
                        Text(
                            "${Fmt.fa(remaining.toLong())} معرفی دیگر تا فعال شدن",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // جزئیات «چطور واجد شدید» — فقط وقتی شواهدی هست و پاداش هنوز گرفته نشده.
            if (achievement.evidence.isNotEmpty() && !isClaimed) {
                Spacer(Modifier.height(8.dp))
                // The whole summary strip toggles evidenceOpen when clicked. Clipping before
                // clickable keeps the ripple inside the rounded corners.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { evidenceOpen.value = !evidenceOpen.value },
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                ) {
                    // It gets the same state object that the click toggles.
                    AchievementEvidenceRow(achievement, evidenceOpen)
                }
                if (evidenceOpen.value) {
                    Spacer(Modifier.height(6.dp))
                    // The list is capped at 176 dp and scrolls on its own, so a long referral
                    // history doesn't stretch the card.
                    Column(
                        Modifier
                            .heightIn(max = 176.dp)
                            .verticalScroll(rememberScrollState())
                    ) {
                        achievement.evidence.forEachIndexed { i, ev ->
                            val bg = if (i % 2 == 0) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f) else Color.Transparent
                            Surface(modifier = Modifier.fillMaxWidth(), color = bg) { EvidenceRow(ev) }
                        }
                    }
                }
            }

            // دکمهٔ دریافت پاداش وقتی دستاورد کامل شده است.
            if (isCompleted) {
                Spacer(Modifier.height(10.dp))
                // onClaim comes from the section, and enabled is off only on the card whose id
                // equals claimingId.
                OutlinedButton(
                    onClick = onClaim,
                    enabled = !claiming,
                    modifier = Modifier.fillMaxWidth().height(42.dp),
                    shape = RoundedCornerShape(11.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = signGreen,
                    ),
                    border = BorderStroke(1.dp, signGreen.copy(alpha = 0.50f)),
                ) {
                    ClaimButtonContent(claiming, isCoupon)
                }
            }

            // وقتی کوپن صادر شده — پنل استفاده از کد کوپن.
            if (isClaimed && isCoupon && !achievement.couponCode.isNullOrBlank()) {
                // For any claimed row, exactly one of two panels appears, because this condition
                // and the one below are complements. This panel shows when the reward is a coupon
                // with a code.
                Spacer(Modifier.height(10.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = signGreen.copy(alpha = 0.05f),
                    border = BorderStroke(1.dp, signGreen.copy(alpha = 0.30f)),
                ) {
                    // The redeem states are remembered per card and passed in together with the
                    // section's reload callback, so the typed code and the in-progress flag
                    // survive recomposition.
                    AchievementCardContent(achievement, ctx, clipboard, scope, redeemCode, redeeming, redeemOpen, onRedeemed)
                }
            }

            // This footer covers claimed wallet rewards and claimed coupons with no code.
            if (isClaimed && (!isCoupon || achievement.couponCode.isNullOrBlank())) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.40f),
                ) { ClaimedFooter(achievement) }
            }
        }
    }
}

/**
 * Checks the typed merchant code and sends one redemption request for this achievement's coupon.
 * It reads the code and the in-progress flag through lambdas, so it sees their values at the
 * moment it is called. State is changed only through the setters the caller passes in.
 */
internal fun redeem(
    ctx: Context,
    achievement: Achievement,
    scope: CoroutineScope,
    codeState: () -> String,
    isRedeeming: () -> Boolean,
    setRedeeming: (Boolean) -> Unit,
    onRedeemed: () -> Unit,
    setOpenRedeem: (Boolean) -> Unit,
) {
    // The input goes through Fmt.en and is then trimmed and uppercased before the length check.
    // For example, "  ab12cd " becomes "AB12CD", which has six characters and is accepted.
    val enteredCode = Fmt.en(codeState()).trim().uppercase()
    // Codes shorter than six characters only get a toast and send no request. This check comes
    // before the in-progress check, so the toast appears even while a request is running.
    if (enteredCode.length < 6) {
        Toast.makeText(ctx, "کد پذیرنده محل استفاده را وارد کنید", Toast.LENGTH_SHORT).show()
        return
    }
    // Returns without any message when a request is already running or the achievement has no
    // coupon code.
    if (isRedeeming() || achievement.couponCode.isNullOrBlank()) return
    // The flag is set before launching, so a second tap made before the coroutine starts is
    // already turned away.
    setRedeeming(true)
    scope.launch {
        // A new random UUID string is made on each call, so every request that passes the guards
        // carries a different value.
        when (val out = callApi { ServiceLocator.api.redeemVoucher(UUID.randomUUID().toString(), RedeemBody(achievement.couponCode.orEmpty(), enteredCode)) }) {
            is ApiOutcome.Ok -> {
                Toast.makeText(ctx, "کوپن با موفقیت استفاده شد — مبلغ به حساب پذیرنده افزوده شد", Toast.LENGTH_LONG).show()
                // On success the redeem form is closed and the section is asked to reload, so the
                // card reflects the coupon state the server now reports.
                setOpenRedeem(false)
                onRedeemed()
            }
            is ApiOutcome.Err -> Toast.makeText(ctx, out.message ?: "خطا در استفاده از کوپن؛ دوباره تلاش کنید", Toast.LENGTH_LONG).show()
            is ApiOutcome.Fail -> Toast.makeText(ctx, "ارتباط با سرور برقرار نشد", Toast.LENGTH_SHORT).show()
        }
        // The flag is cleared after every outcome, so the form can be sent again after an error.
        setRedeeming(false)
    }
}

// ── تکه‌های کارت ──────────────────────────────────────────────────────────

/** One referral: name, masked phone (left to right) and date. */
@Composable
private fun EvidenceRow(ev: AchievementEvidence) {
    // The name takes all the width left over, so the phone and date keep their natural size at the
    // row's end.
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(ev.name ?: "مشتری", modifier = Modifier.weight(1f), fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The phone and its trailing spacer appear only when a masked number exists. The number is
        // forced left-to-right so its digits and mask characters keep their order inside the
        // right-to-left layout.
        ev.phoneMasked?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp,
                style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr))
            Spacer(Modifier.width(8.dp))
        }
        // The timestamp goes through Fmt.jalaliShort for display.
        Text(Fmt.jalaliShort(ev.at), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.5.sp)
    }
}

@Composable
private fun ClaimButtonContent(claiming: Boolean, isCoupon: Boolean) {
    // While a claim runs, the button shows a small spinner beside a progress label in place of the
    // reward text.
    if (claiming) {
        CircularProgressIndicator(Modifier.size(16.dp), color = signGreen, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("در حال دریافت…", fontSize = 12.sp)
    } else {
        // The idle label follows the same coupon test as the card, so any kind other than
        // WALLET_CREDIT reads as a coupon.
        Text(if (isCoupon) "دریافت کوپن جایزه 🎁" else "دریافت جایزه 🎉", fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ClaimedFooter(achievement: Achievement) {
    // Only the exact WALLET_CREDIT kind gets the wallet wording, and every other kind reads as a
    // coupon that has been issued.
    Text(
        if (achievement.rewardKind == "WALLET_CREDIT") "✓ جایزه به کیف پول شما واریز شد"
        else "✓ کوپن این رویداد صادر شده است",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
    )
}
