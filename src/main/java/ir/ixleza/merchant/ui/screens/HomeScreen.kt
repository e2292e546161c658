/*
 * Builds the merchant home screen from dashboard, wallet and user data that the caller supplies,
 * plus two pieces of state the screen loads itself. The first is the payer card for each recent
 * deposit: a keyed effect fetches the cards missing from payerCards and merges them with it. The
 * second is the voucher list: it loads once on entry and reloads through the retry link in
 * CouponsSection. The private composables below (tiles, feed rows, stat cards, badge, coupons)
 * only render the values passed to them. FeedRow is internal, so it can be reused outside this
 * screen.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.SouthWest
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.FeedTxn
import ir.ixleza.merchant.data.MeUser
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.Voucher
import ir.ixleza.merchant.data.WalletInfo
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.ErrorBanner
import ir.ixleza.merchant.ui.components.LoadingBox
import ir.ixleza.merchant.ui.components.MerchantAchievementsSection
import ir.ixleza.merchant.ui.components.MerchantBankCard
import ir.ixleza.merchant.ui.components.SectionTitle
import ir.ixleza.merchant.ui.components.ixlezaGradient
import ir.ixleza.merchant.ui.components.payloadFor
import ir.ixleza.merchant.ui.theme.ixlezaGold
import ir.ixleza.merchant.ui.theme.signGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// صفحهٔ خانهٔ پذیرنده: کارت بانکی، میان‌برها، فروش امروز، دستاوردها، کوپن‌ها، واریزی‌های اخیر و خلاصهٔ موجودی.

@Composable
fun HomeScreen(
    dash: DashboardData?,
    info: WalletInfo?,
    user: MeUser?,
    loading: Boolean,
    pulseRef: String?,
    refreshKey: Int = 0,
    onReceive: () -> Unit,
    onPay: () -> Unit,
    onSettle: () -> Unit,
    onAllTxns: () -> Unit,
    onTxn: (String) -> Unit,
    // کارت پرداخت‌کنندهٔ شناخته‌شده برای هر مرجع (ref → PAN)
    payerCards: Map<String, String> = emptyMap(),
) {
    // کارت پرداخت‌کننده برای مرجع‌هایی که در payerCards نیستند واکشی و در همین حالت نگه داشته می‌شود.
    var fetchedCards by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Limited to the first eight dashboard transactions, the same eight the deposit list renders
    // further down, so card lookups cover only rows that are actually shown.
    val feedRecent = (dash?.recentTransactions ?: emptyList()).take(8)
    // The effect key is the comma-joined references, e.g. refs "A" and "B" give "A,B". The effect
    // restarts only when the references or their order change, so a fresh dashboard with the same
    // transactions does not refetch.
    val feedKey = feedRecent.joinToString(",") { it.reference }
    LaunchedEffect(feedKey) {
        // Each reference has to pass three checks to be fetched: it is not blank, the caller has
        // not supplied a card for it, and no earlier run has fetched one for it.
        val missing = feedRecent.filter {
            it.reference.isNotBlank() &&
                !payerCards.containsKey(it.reference) &&
                !fetchedCards.containsKey(it.reference)
        }
        // With nothing to fetch, the effect ends without starting any requests.
        if (missing.isEmpty()) return@LaunchedEffect
        // coroutineScope waits for every per-reference job started by fetchMissingCards. If the
        // key changes or the screen leaves composition, cancelling this effect also cancels those
        // child fetches.
        coroutineScope {
            // Each card that arrives replaces the state with a new map plus that entry. Assigning
            // a new map is what triggers recomposition, so rows pick up card numbers one by one as
            // the requests finish.
            fetchMissingCards(missing) { ref, pan -> fetchedCards = fetchedCards + (ref to pan) }
        }
    }
    // Map plus lets the right-hand side win on a shared key, so a fetched card would override one
    // from payerCards for the same reference.
    val payerMap = payerCards + fetchedCards
    // A composition-bound scope is needed because the retry click handler is not a suspend
    // context. Jobs launched on it are cancelled when HomeScreen leaves composition.
    val scope = rememberCoroutineScope()
    var vouchers by remember { mutableStateOf<List<Voucher>>(emptyList()) }
    // Starts as true, so the first frame shows the coupon loader before reloadVouchers has
    // finished.
    var vouchersLoading by remember { mutableStateOf(true) }
    var vouchersError by remember { mutableStateOf<String?>(null) }

    // کوپن‌ها را از API می‌گیرد؛ نتیجه یا پیام خطا را ثبت و در پایان حالت بارگذاری را خاموش می‌کند.
    suspend fun reloadVouchers() {
        // callApi produces one of three outcomes. Only Ok replaces the list; Err and Fail set a
        // message and leave any previously loaded vouchers in place.
        when (val out = callApi { ServiceLocator.api.vouchers() }) {
            is ApiOutcome.Ok -> {
                // A successful load clears any earlier error, so the retry link disappears
                // together with the banner.
                vouchers = out.data.vouchers
                vouchersError = null
            }
            is ApiOutcome.Err -> vouchersError = out.message
            is ApiOutcome.Fail -> vouchersError = "ارتباط با سرور برقرار نشد"
        }
        // Runs after every outcome, so a failed first load shows the error with an empty list
        // rather than an endless loader.
        vouchersLoading = false
    }

    // The Unit key runs this once each time HomeScreen enters composition; later loads come only
    // from the retry link.
    LaunchedEffect(Unit) {
        reloadVouchers()
    }

    val merchant = dash?.merchant
    // A payment payload is built only when the merchant code is non-blank. Otherwise
    // MerchantBankCard receives null for it.
    val payload = merchant?.merchantCode?.takeIf { it.isNotBlank() }?.let { payloadFor(it) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        // The full-screen loader appears only while loading with no dashboard at all. During a
        // reload that already has a dashboard, the old content stays visible.
        if (loading && dash == null) {
            LoadingBox()
        } else {
            // merchant is read from dash, so this condition reduces to dash being null. In this
            // branch that can only happen once loading is false.
            ErrorBanner(if (dash == null && merchant == null) "ارتباط با سرور برقرار نشد" else null)

            // Wallet info is preferred for balance, falling back to the dashboard total. The card
            // number falls back from wallet info to the user. The store name falls back from the
            // dashboard merchant to the user's merchant, then to a fixed default text.
            val balance = info?.balance ?: dash?.totalBalance
            val cardNumber = info?.cardNumber ?: user?.cardNumber
            val storeName = merchant?.storeName ?: user?.merchant?.storeName ?: "فروشگاه کارنیلا"
            // Arguments are positional. The fourth is always null here, and onReceive is handed to
            // the card as its action.
            MerchantBankCard(
                balance,
                cardNumber,
                storeName,
                null,
                payload,
                onReceive,
            )
            Spacer(Modifier.height(10.dp))

            // ── میان‌برها ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row into thirds. Only the pay tile uses the gradient;
                // the other two get a 12% tint of their icon colour as background.
                QuickTile("پرداخت", Icons.Filled.QrCode, Modifier.weight(1f), highlighted = true, onClick = onPay)
                QuickTile("تسویه", Icons.Filled.AccountBalance, Modifier.weight(1f), bg = signGreen.copy(alpha = 0.12f), tint = signGreen, onClick = onSettle)
                QuickTile("تراکنش‌ها", Icons.Filled.History, Modifier.weight(1f), bg = ixlezaGold.copy(alpha = 0.12f), tint = ixlezaGold, onClick = onAllTxns)
            }
            Spacer(Modifier.height(16.dp))

            // ── فروش امروز + خلاصهٔ هفته ──
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(11.dp))
                                .ixlezaGradient(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Storefront, null, Modifier.size(18.dp), Color.White)
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("فروش امروز", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Row(verticalAlignment = Alignment.Bottom) {
                                // A missing todayIncome is formatted as the string "0", so the
                                // figure reads zero rather than empty before the dashboard
                                // arrives.
                                Text(
                                    Fmt.toman(dash?.todayIncome ?: "0"),
                                    fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                                Spacer(Modifier.width(5.dp))
                                // The bottom padding lifts the small unit label inside a
                                // bottom-aligned row, so it sits level with the foot of the 26sp
                                // figure.
                                Text("تومان", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(bottom = 5.dp))
                            }
                        }
                        Surface(
                            shape = RoundedCornerShape(9.dp),
                            color = signGreen.copy(alpha = 0.1f),
                        ) {
                            // The green surface supplies the badge shape and background;
                            // TodayIncomeBadge supplies only padded text.
                            TodayIncomeBadge(dash)
                        }
                    }
                    // خلاصهٔ فروش هفته
                    Spacer(Modifier.height(10.dp))
                    // Weekly amount and count default to "0" and 0, so the sentence always renders
                    // fully, even without a dashboard.
                    Text(
                        "فروش این هفته: ${Fmt.toman(dash?.weekIncome ?: "0")} تومان در ${Fmt.fa(dash?.weekCount ?: 0)} تراکنش",
                        fontSize = 10.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            // ── دستاوردها ──
            MerchantAchievementsSection()
            Spacer(Modifier.height(16.dp))

            // ── کوپن‌ها ──
            CouponsSection(vouchers, vouchersLoading, vouchersError) {
                // The retry reloads on the composition scope. The voucher state is replaced only
                // when the call succeeds.
                scope.launch { reloadVouchers() }
            }
            Spacer(Modifier.height(16.dp))

            // ── فعالیت اخیر ──
            SectionTitle(
                "واریزی‌های اخیر",
                trailing = { Text(
                    "مشاهدهٔ همه",
                    modifier = Modifier.clickable(onClick = onAllTxns),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                ) },
            )
            Spacer(Modifier.height(6.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                    // This reads the full list to decide on the empty state. Rows below still take
                    // only the first eight, matching feedRecent.
                    val recent = dash?.recentTransactions ?: emptyList()
                    if (recent.isEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 26.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("هنوز واریزی ثبت نشده است", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Text(
                                "کد پرداخت فروشگاه را به مشتری نشان دهید",
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        // Each row's click passes the reference to onTxn, and the row looks up its
                        // payer card in the merged payerMap.
                        for (txn in recent.take(8)) {
                            FeedRow(
                                txn = txn,
                                highlighted = txn.reference == pulseRef,
                                pan = payerMap[txn.reference],
                                onClick = { onTxn(txn.reference) },
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // ── موجودی و قابل تسویه ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This uses the same balance fallback chain as the bank card, ending in "0", so
                // both places show the same figure.
                StatCard("موجودی صندوق", Fmt.toman(info?.balance ?: dash?.totalBalance ?: "0"), false, Modifier.weight(1f))
                // Passing true gives this card the gold background and gold value, which sets the
                // unsettled amount apart from the balance.
                StatCard("قابل تسویه — خودکار شبانه", Fmt.toman(dash?.unsettledAmount ?: "0"), true, Modifier.weight(1f))
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Draws a shortcut tile. Clipping comes before background, border and clickable, so the fill,
 * outline and ripple all follow the 16dp rounded shape. Padding is applied last, so it lies inside
 * the clickable area.
 */
@Composable
private fun QuickTile(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    bg: Color = Color.Transparent,
    tint: Color = Color.White,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), shape)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(12.dp))
                .then(if (highlighted) Modifier.ixlezaGradient() else Modifier.background(bg)),
            contentAlignment = Alignment.Center,
        ) {
            // The label doubles as the icon's content description, since the text below it is not
            // attached to the icon.
            Icon(icon, label, Modifier.size(20.dp), tint)
        }
        Spacer(Modifier.height(7.dp))
        Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** ردیف یک واریزی؛ با کلیک، جزئیات همان تراکنش باز می‌شود. */
@Composable
internal fun FeedRow(txn: FeedTxn, highlighted: Boolean, pan: String?, onClick: () -> Unit) {
    // Clip runs before background and clickable, so the highlight fill and ripple stay inside the
    // 12dp corners. The highlight is an 8% green wash.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (highlighted) signGreen.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(signGreen.copy(alpha = 0.07f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.SouthWest, null, Modifier.size(18.dp), signGreen)
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no known card, a fixed fallback label replaces the grouped card number.
                Text(
                    pan?.let { Fmt.panGrouped(it) } ?: "کارت کارنیلا",
                    // شمارهٔ کارت همیشه چپ‌به‌راست نمایش داده می‌شود.
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
                )
                if (highlighted) {
                    Spacer(Modifier.width(6.dp))
                    Text("● تازه", color = signGreen, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
            Text(
                listOfNotNull(Fmt.clockFa(txn.createdAt), Fmt.en(txn.reference)).joinToString(" · "),
                fontSize = 10.5.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Every feed row is shown as incoming, so the amount always carries a leading plus and
            // the green colour.
            Text("+${Fmt.toman(txn.amount)}", color = signGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("تومان", fontSize = 9.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Draws a labelled toman figure on a rounded surface. highlight switches both the background and
 * the value colour to gold.
 */
@Composable
private fun StatCard(label: String, value: String, highlight: Boolean, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = if (highlight) ixlezaGold.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Text(label, fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    value,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = if (highlight) ixlezaGold else MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.width(3.dp))
                Text("تومان", fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(bottom = 2.dp))
            }
        }
    }
}

/** شمار تراکنش‌های امروز، در نشان سبز کنار فروش امروز. */
@Composable
private fun TodayIncomeBadge(dash: DashboardData?) {
    // A missing dashboard gives a count of 0, so the badge still renders as zero transactions.
    Text(
        "${Fmt.fa(dash?.todayCount ?: 0)} تراکنش",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = signGreen,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * کوپن‌های پذیرنده با کد، اعتبار و وضعیت؛ خطای بارگذاری با پیوند «تلاش دوباره» و فهرست قبلی
 * زیر آن می‌ماند.
 */
@Composable
private fun CouponsSection(vouchers: List<Voucher>, loading: Boolean, error: String?, onRetry: () -> Unit) {
    // The states are checked in order: loader, then error or empty message, then the list. A
    // failed reload therefore shows the banner and retry link above the vouchers that are still
    // held.
    SectionTitle("کوپن‌ها")
    Spacer(Modifier.height(6.dp))
    // The loader appears only when nothing is loaded yet, so a reload over an existing list draws
    // no loader.
    if (loading && vouchers.isEmpty()) LoadingBox(text = "در حال دریافت کوپن‌ها…")
    // An error takes precedence over the empty-state text; the two never appear together.
    if (error != null) {
        ErrorBanner(error)
        Text(
            "تلاش دوباره",
            modifier = Modifier.clickable(onClick = onRetry).padding(8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    } else if (!loading && vouchers.isEmpty()) {
        // The empty text requires loading to be false, so it does not flash during the first load.
        Text("هنوز کوپنی ندارید", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Each voucher gets its own surface with vertical padding, which spaces the cards without an
    // explicit spacer.
    for (v in vouchers) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // A null title falls back to a generic label, while the code is always shown,
                    // left-to-right.
                    Text(v.title ?: "کوپن", fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(
                        v.code,
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("${Fmt.toman(v.value)} تومان", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                    // ACTIVE, USED/REDEEMED and EXPIRED map to localized labels; any other status
                    // is shown as received. Only ACTIVE is coloured green.
                    Text(
                        when (v.status) { "ACTIVE" -> "فعال"; "USED", "REDEEMED" -> "استفاده شده"; "EXPIRED" -> "منقضی"; else -> v.status },
                        fontSize = 10.sp,
                        color = if (v.status == "ACTIVE") signGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * کارت پرداخت‌کنندهٔ هر واریزی را از جزئیات تراکنشش (api.transaction) می‌گیرد، هر مرجع در کاری
 * جدا در همین scope؛ هر کارتِ یافته‌شده جداگانه به onCard می‌رسد و خطاها نادیده می‌مانند.
 */
private fun CoroutineScope.fetchMissingCards(feed: List<FeedTxn>, onCard: (String, String) -> Unit) {
    // One job is launched per transaction, with no limit and no ordering. With at most eight feed
    // rows, that is up to eight concurrent requests, and cards arrive in whatever order the
    // requests finish.
    for (txn in feed) launch {
        val out = callApi { ServiceLocator.api.transaction(txn.reference) }
        // Only an Ok outcome carrying a payerCodeSnapshot yields a card; Err and Fail both become
        // null.
        val pan = (out as? ApiOutcome.Ok)?.data?.transaction?.payerCodeSnapshot
        // Null or blank snapshots are skipped, so those references stay absent from fetchedCards.
        // A later run with a changed key will try them again.
        if (!pan.isNullOrBlank()) onCard(txn.reference, pan)
    }
}
