/*
 * Renders the merchant settlement screen: a status card for automatic settlement, a guide to how
 * settlement works, a card for requesting a manual settlement, and the settlement history list. On
 * first composition it fetches the history and the automatic schedule from the API. The status
 * card is derived from the schedule config and from the dashboard amounts passed in as dash. A
 * manual request runs in two steps: doSettle validates the typed amount and sets gateOpen, which
 * makes SettleScreen show AuthGate, and on confirmation confirmSettle sends the amount in rial and
 * then refreshes both the history and the caller through onChanged. All mutable state lives in
 * remembered holders inside SettleScreen and is passed to the helper functions explicitly.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoMode
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EventRepeat
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.Settlement
import ir.ixleza.merchant.data.SettlementScheduleData
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.AuthGate
import ir.ixleza.merchant.ui.components.InfoBanner
import ir.ixleza.merchant.ui.theme.ixlezaGold
import ir.ixleza.merchant.ui.theme.signGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * صفحهٔ تسویه: وضعیت تسویهٔ خودکار، موجودی قابل تسویه، درخواست تسویهٔ دستی
 * (با تأیید از طریق AuthGate) و تاریخچهٔ تسویه‌ها.
 */
@Composable
fun SettleScreen(dash: DashboardData?, onChanged: () -> Unit) {
  // Coroutines launched through this scope by loadHistory and confirmSettle are cancelled when
  // SettleScreen leaves composition.
  val scope = rememberCoroutineScope()
  // Captured here so confirmSettle can show its Toast from inside a coroutine.
  val context = LocalContext.current

  // Raw text in toman as typed. It is never stored parsed; every user converts it with Fmt.en and
  // keeps only the digits.
  val amount = remember { mutableStateOf("") }
  // settleBusy, settleError and gateOpen are shared between settleContent, doSettle, confirmSettle
  // and the AuthGate block below.
  val settleBusy = remember { mutableStateOf(false) }
  val settleError = remember { mutableStateOf<String?>(null) }
  val gateOpen = remember { mutableStateOf(false) }

  // ── تاریخچهٔ تسویه‌های واقعی (فقط نمایش، خواندن صرف) ──
  val history = remember { mutableStateOf<List<Settlement>>(emptyList()) }
  // While true, a spinner shows under the list and the empty-history banner is hidden.
  val loadingHist = remember { mutableStateOf(false) }

  // ── تسویه خودکار: تنظیمات زمان‌بندی و آمار «۳۰ روز گذشته» ──
  val sched = remember { mutableStateOf<SettlementScheduleData?>(null) }

  // باز/بسته بودن فرم تسویهٔ دستی
  val manualOpen = remember { mutableStateOf(false) }

  // بارگذاری اولیهٔ تاریخچه + زمان‌بندی تسویه خودکار ⇒ یک‌بار.
  LaunchedEffect(Unit) {
    // loadHistory launches its own coroutine and returns at once, so the schedule request below
    // runs at the same time rather than after the history has arrived.
    loadHistory(scope, loadingHist, history)
    when (val r = callApi { ServiceLocator.api.settlementSchedule() }) {
      is ApiOutcome.Ok -> sched.value = r.data
      else -> Unit // خطا ⇒ صفحه همچنان کار می‌کند؛ فقط بخش خودکار روی حالت پیش‌فرض می‌ماند
    }
  }

  // تنظیمات فعلی زمان‌بندی (نمایشی).
  val cfg = sched.value?.config

  Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
      .padding(horizontal = 16.dp),
  ) {
    Spacer(Modifier.height(14.dp))
    Text("تسویه", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
      color = MaterialTheme.colorScheme.onSurface)
    Spacer(Modifier.height(4.dp))
    Text("پول شما خودش تسویه می‌شود — نیازی به زدن هیچ دکمه‌ای نیست.",
      fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(12.dp))

    // ── کارت اصلی: خودکار + مبلغ قابل تسویه ──
    val enabled = cfg?.enabled == true
    // Any non-null pausedUntil counts as paused; its value is never compared against the current
    // time.
    val pausedOff = cfg?.pausedUntil != null
    // When cfg is null, because the schedule has not loaded yet or failed, autoOn is false and the
    // card stays in its neutral state.
    val autoOn = enabled && !pausedOff
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(20.dp),
      color = signGreen.copy(alpha = 0.06f),
      border = BorderStroke(1.dp, signGreen.copy(alpha = 0.30f)),
    ) {
      Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Box(
            Modifier.size(38.dp).clip(CircleShape).background(signGreen.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
          ) { Icon(Icons.Filled.AutoMode, null, Modifier.size(21.dp), tint = signGreen) }
          Spacer(Modifier.width(10.dp))
          Column(Modifier.weight(1f)) {
            // The title, its colour and the period line all depend on autoOn. A frequency other
            // than DAILY, WEEKLY or MONTHLY, or any inactive state, falls back to the same
            // management-controlled text.
            Text(
              if (autoOn) "تسویه خودکار فعال است" else "تسویه خودکار",
              fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
              color = if (autoOn) signGreen else MaterialTheme.colorScheme.onSurface,
            )
            // متن دورهٔ تسویه بر اساس frequency زمان‌بندی سرور.
            Text(
              if (autoOn) when (cfg?.frequency) {
                "DAILY" -> "هر شب، سرِ ساعتِ زمان‌بندی"
                "WEEKLY" -> "هفته‌ای یک‌بار، سرِ زمان‌بندی"
                "MONTHLY" -> "ماهی یک‌بار، سرِ زمان‌بندی"
                else -> "زمان‌بندی دست مدیریت پارمیکا"
              } else "زمان‌بندی دست مدیریت پارمیکا",
              fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
          // The "active" badge appears only alongside the active title, so it follows the same
          // autoOn rule.
          if (autoOn) {
            Surface(shape = RoundedCornerShape(8.dp), color = signGreen.copy(alpha = 0.12f)) {
              Text("فعال", Modifier.padding(horizontal = 8.dp, vertical = 3.dp), fontSize = 10.sp,
                fontWeight = FontWeight.Bold, color = signGreen)
            }
          }
        }
        // ── «چه مبلغی و کِی واریز می‌شود» — نمایش صرف ──
        Spacer(Modifier.height(12.dp))
        // The next-run row needs both an active schedule and a non-null label from the server; if
        // either is missing, the row and its spacer are skipped.
        val nextLabel = sched.value?.nextRunLabel
        if (autoOn && nextLabel != null) {
          Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
              .background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(Icons.Filled.Schedule, null, Modifier.size(17.dp), tint = signGreen)
            Spacer(Modifier.width(8.dp))
            Column {
              Text("اولین تسویهٔ بعدی", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
              Text(nextLabel, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface)
            }
          }
          Spacer(Modifier.height(10.dp))
        }
        Text("موجودی قابل تسویهٔ الان", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.Bottom) {
          // A null dash shows "0". The same value is read as rial in doSettle and in the threshold
          // check below.
          Text(Fmt.toman(dash?.unsettledAmount ?: "0"), fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
            color = if (autoOn) signGreen else ixlezaGold)
          Spacer(Modifier.width(5.dp))
          Text("تومان", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 5.dp))
        }
        if (autoOn) {
          // Both values are parsed as rial, and non-numeric text becomes 0. For example, with a
          // threshold of 1,000,000 and an unsettled amount of 400,000, the gold below-threshold
          // note is shown. A threshold of 0 or an unparsable threshold always gives the
          // will-be-deposited note.
          val unsettledRial = dash?.unsettledAmount?.toLongOrNull() ?: 0L
          val thresholdRial = cfg?.thresholdRial?.toLongOrNull() ?: 0L
          if (thresholdRial > 0 && unsettledRial < thresholdRial) {
            // زیر آستانه ⇒ هنوز واریز نمی‌شود.
            Text(
              "موجودی فعلی زیر حداقل مبلغ تسویه (${Fmt.toman(thresholdRial.toString())} تومان) است — به محض رسیدن به این مبلغ، تسویهٔ خودکار انجام می‌شود.",
              fontSize = 10.5.sp, color = ixlezaGold, lineHeight = 17.sp,
            )
          } else {
            Text(
              "این مبلغ در تسویهٔ خودکار بعدی به شبای فروشگاه واریز می‌شود — حتی اگر هیچ‌وقت وارد برنامه نشوید.",
              fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 17.sp,
            )
          }
        }
        val pending = dash?.pendingSettlementsAmount
        // The pending line appears only when the value parses to a positive number; null, "0" or
        // non-numeric text hides it.
        if (pending != null && (pending.toLongOrNull() ?: 0L) > 0) {
          Spacer(Modifier.height(6.dp))
          Text("در انتظار تسویه: ${Fmt.toman(pending)} تومان",
            fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // ── آمار تسویه‌های ۳۰ روز گذشته؛ فقط وقتی موردی ثبت شده باشد ──
        val s30 = sched.value?.summary
        // The 30-day summary row appears only when at least one settlement was counted, so an
        // empty summary adds no row.
        if (s30 != null && s30.settlementCount30d > 0) {
          Spacer(Modifier.height(10.dp))
          Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
              .background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(Icons.Filled.EventRepeat, null, Modifier.size(16.dp),
              tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text(
              "تسویه‌های خودکار ۳۰ روز گذشته: ${Fmt.fa(s30.settlementCount30d)} مورد · " +
                "مجموع ${Fmt.toman(s30.totalSettled30dRial)} تومان",
              fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
        }
      }
    }

    Spacer(Modifier.height(14.dp))

    // ── راهنمای «این کار چه می‌کند» ──
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(16.dp),
      color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
      Column(Modifier.padding(14.dp)) {
        Text("تسویه چطور کار می‌کند؟", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Step numbers are passed as ready-made strings, so HowStep shows the Persian numerals as
        // given.
        HowStep("۱", "فروش ثبت می‌شود", "مبلغ هر تراکنش موفق به موجودی قابل تسویه اضافه می‌شود.")
        HowStep("۲", "تسویهٔ خودکار", "در زمان‌بندی تعیین‌شده، موجودی قابل تسویه تسویه می‌شود.")
        HowStep("۳", "واریز به شبا", "مبلغ به شبای ثبت‌شدهٔ فروشگاه واریز می‌شود.")
      }
    }

    Spacer(Modifier.height(14.dp))

    // ── درخواست تسویهٔ دستی ──
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(16.dp),
      color = MaterialTheme.colorScheme.surface,
      border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
      content = settleContent(dash, manualOpen, amount, settleBusy, settleError, gateOpen),
    )

    // The manual-request card above gets its content from settleContent, using the same state
    // holders that doSettle and confirmSettle update.
    Spacer(Modifier.height(16.dp))

    // ── تاریخچهٔ تسویه‌های واقعی ──
    Text("تاریخچهٔ تسویه‌ها", fontSize = 13.sp, fontWeight = FontWeight.Bold,
      color = MaterialTheme.colorScheme.onSurface)
    Spacer(Modifier.height(8.dp))
    // The banner requires that loading has finished. A failed load leaves the list empty, so the
    // banner also appears after an error.
    if (history.value.isEmpty() && !loadingHist.value) {
      InfoBanner("هنوز تسویه‌ای ثبت نشده است — اولین تسویهٔ خودکار شبانه به‌زودی انجام می‌شود.")
    }
    history.value.forEach { s ->
      val isAuto = s.description?.startsWith("تسویه خودکار") == true
      // A row counts as automatic only when its description starts with the automatic-settlement
      // prefix; a null description counts as manual.
      Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
      ) {
        Row(
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Only the exact status COMPLETED counts as success. Every other status gets the gold
          // colour.
          val ok = s.status == "COMPLETED"
          Box(
            Modifier.size(30.dp).clip(RoundedCornerShape(9.dp))
              .background((if (ok) signGreen else ixlezaGold).copy(alpha = 0.10f)),
            Alignment.Center,
          ) {
            Icon(if (isAuto) Icons.Filled.AutoMode else Icons.Filled.CheckCircle, null,
              Modifier.size(16.dp), tint = if (ok) signGreen else ixlezaGold)
          }
          Spacer(Modifier.width(10.dp))
          Column(Modifier.weight(1f)) {
            // Manual rows that did not succeed show the server's raw status string after the word
            // for settlement.
            Text(
              if (isAuto) "تسویهٔ خودکار" else "تسویه ${if (ok) "موفق" else s.status}",
              fontSize = 13.sp, fontWeight = FontWeight.Bold,
              color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The reference part is appended only when settlementRefId is non-null; otherwise only
            // the short Jalali date is shown.
            Text(
              Fmt.jalaliShort(s.createdAt) +
                (s.settlementRefId?.let { " · مرجع ${Fmt.en(it)}" } ?: ""),
              fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
          Column(horizontalAlignment = Alignment.End) {
            Text(Fmt.toman(s.amount), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
              color = MaterialTheme.colorScheme.onSurface)
            Text("تومان", fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
          }
        }
      }
    }
    // The spinner sits below any rows already shown. A refresh after a settlement keeps the old
    // list visible until the new one replaces it.
    if (loadingHist.value) {
      Spacer(Modifier.height(10.dp))
      CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).size(18.dp), strokeWidth = 2.dp)
    }

    Spacer(Modifier.height(24.dp))
  }

  // ── تأیید تسویه با AuthGate ──
  if (gateOpen.value) {
    // The amount is parsed the same way as in doSettle and confirmSettle, so the confirmation text
    // matches what will be sent. Text that cannot be parsed shows 0.
    val amt = Fmt.group(Fmt.en(amount.value).filter { it.isDigit() }.toLongOrNull() ?: 0L)
    // The confirm callback ignores its argument and hands all state to confirmSettle. Dismissing
    // only closes the gate and leaves the amount and error unchanged.
    AuthGate(
      "تأیید تسویه",
      "مبلغ $amt تومان به حساب بانکی شما واریز می‌شود",
      { _ -> confirmSettle(scope, amount, context, onChanged, settleBusy, gateOpen, loadingHist, history, settleError) },
      { gateOpen.value = false },
    )
  }
}

/**
 * Sets the loading flag around a single settlements request. On success it replaces the list
 * wholesale; on any other outcome the previous list is kept, and the flag is cleared in both
 * cases.
 */
private fun loadHistory(scope: CoroutineScope, loading: MutableState<Boolean>, out: MutableState<List<Settlement>>) {
  scope.launch {
    loading.value = true
    when (val r = callApi { ServiceLocator.api.settlements() }) {
      is ApiOutcome.Ok -> out.value = r.data.settlements
      else -> Unit // خطا ⇒ خاموش؛ لیست قبلی می‌ماند
    }
    loading.value = false
  }
}

/**
 * Validates the typed toman amount and opens the AuthGate only when it passes. Each failing check
 * sets an error message and returns early, so the gate stays closed.
 */
internal fun doSettle(data: DashboardData?, amount: MutableState<String>, error: MutableState<String?>, gateOpen: MutableState<Boolean>) {
  val toman = Fmt.en(amount.value).filter { it.isDigit() }.toLongOrNull() ?: 0L
  // Example: "50,000" keeps the digits 50000 toman, which passes this check, and is then compared
  // as 500,000 rial against unsettledAmount. Text too long for a Long parses to null, becomes 0,
  // and fails here. A null or non-numeric unsettledAmount counts as 0, so every amount fails the
  // balance check.
  if (toman < 10_000) { error.value = "حداقل مبلغ تسویه ۱۰٬۰۰۰ تومان است"; return }
  // موجودی به ریال است ⇒ مبلغ تومانی ×۱۰ مقایسه می‌شود
  if (toman * 10 > (data?.unsettledAmount?.toLongOrNull() ?: 0L)) { error.value = "مبلغ از موجودی قابل تسویه بیشتر است"; return }
  // The old message is cleared before the gate opens, so a stale error does not stay visible
  // behind the confirmation.
  error.value = null
  gateOpen.value = true
}

/**
 * Sends the confirmed settlement request and updates the shared state from the outcome. Every
 * branch clears settleBusy and closes the gate; only success also clears the amount and triggers
 * refreshes.
 */
private fun confirmSettle(
  scope: CoroutineScope, amount: MutableState<String>, context: Context, onChanged: () -> Unit,
  settleBusy: MutableState<Boolean>, gateOpen: MutableState<Boolean>,
  loadingHist: MutableState<Boolean>, history: MutableState<List<Settlement>>, settleError: MutableState<String?>,
) {
  // The rial string is computed before the coroutine starts, from the amount as it stands at
  // confirmation. For example, 25000 toman is sent as "250000".
  val rialStr = ((Fmt.en(amount.value).filter { it.isDigit() }.toLongOrNull() ?: 0L) * 10).toString()
  scope.launch {
    settleBusy.value = true
    // Ok, Err and Fail are handled separately. Err shows the message returned with the outcome,
    // while Fail shows a fixed could-not-reach-server message in settleError.
    when (val r = callApi { requestSettlement(rialStr) }) {
      is ApiOutcome.Ok -> {
        settleBusy.value = false
        gateOpen.value = false
        amount.value = ""
        // The reference prefers settlementRefId, then reference; if the response has no
        // settlement, the toast shows an empty reference.
        val ref = r.data.settlement?.let { it.settlementRefId ?: it.reference } ?: ""
        Toast.makeText(context, "تسویه انجام شد — مرجع ${Fmt.en(ref)}", Toast.LENGTH_LONG).show()
        // The history reload runs in a separate coroutine, so onChanged is called right away
        // without waiting for the new list.
        loadHistory(scope, loadingHist, history)   // تاریخچه تازه
        onChanged()                                 // شاخص‌ها تازه
      }
      is ApiOutcome.Err -> { settleBusy.value = false; gateOpen.value = false; settleError.value = r.message }
      is ApiOutcome.Fail -> { settleBusy.value = false; gateOpen.value = false; settleError.value = "ارتباط با سرور برقرار نشد" }
    }
  }
}

/**
 * Draws one numbered guide row: a tinted circle with the label n, and beside it a title over a
 * wrapping body text that takes the remaining width.
 */
@Composable
private fun HowStep(n: String, title: String, body: String) {
  Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
    Box(
      Modifier.size(24.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)),
      Alignment.Center,
    ) {
      Text(n, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    }
    Spacer(Modifier.width(10.dp))
    Column(Modifier.weight(1f)) {
      Text(title, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(2.dp))
      Text(body, fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 17.sp)
    }
  }
}
