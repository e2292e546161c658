/*
 * Shows a merchant the review state of their acceptance application and lets them re-photograph
 * and resend rejected documents, plus a static screen shown after account creation that offers to
 * continue or postpone registration. MerchantStatusScreen keeps all its state in remembered
 * Compose variables: load() fetches the status through callApi, and the branch drawn depends on
 * loading, the fetched status and its exists and status fields. In the rejected branch a checklist
 * built from DOC_LABELS opens a full-screen DocCaptureScreen overlay that stores each captured
 * data URL in uploadedDocs, and the send button posts those entries and then calls load() again.
 * ContinueRegistrationScreen forwards its button taps, recording a postponement through
 * noteContinueLater before calling onFinished.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.ApplicationStatusData
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.fetchApplicationStatus
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.ErrorBanner
import ir.ixleza.merchant.ui.theme.ixlezaSuccess
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** وضعیت پذیرندگی. */
@Composable
fun MerchantStatusScreen(
    onRefreshed: (ApplicationStatusData) -> Unit = {},
    onClose: () -> Unit = {},
) {
    // Last successfully fetched status; null until the first fetch succeeds, and a later failed
    // fetch leaves the previous value in place.
    var status by remember { mutableStateOf<ApplicationStatusData?>(null) }
    // Starts true so the first frame shows the spinner before the LaunchedEffect fetch has begun.
    var loading by remember { mutableStateOf(true) }
    // Message shown by ErrorBanner; written by both load() and the resubmit flow, so either can
    // overwrite the other's message.
    var error by remember { mutableStateOf<String?>(null) }
    // حالت تکمیل/ارسال مجدد مدارک رد شده
    var resubmitting by remember { mutableStateOf(false) }
    // Maps a document key to its captured data URL; cleared when resubmission starts and filled by
    // the capture overlay, with one entry per key.
    var uploadedDocs by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Key of the document being photographed; a non-null value makes the capture overlay cover the
    // screen, and both of the overlay's callbacks set it back to null.
    var captureDoc by remember { mutableStateOf<String?>(null) }
    // True while the resubmit request is in flight; it disables the send button and switches its
    // label.
    var sending by remember { mutableStateOf(false) }
    // Set after a successful resubmit; while true the rejected branch is skipped even if the
    // refreshed status still reads REJECTED.
    var submitted by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // error is cleared at the start and set only on failure, and loading is cleared after every
    // outcome. onRefreshed receives each newly fetched status.
    fun load() {
        // Runs in the composition's scope, so a running fetch is cancelled when the screen leaves
        // composition; each call starts its own coroutine and nothing cancels an earlier one.
        scope.launch {
            loading = true; error = null
            // Ok's data is stored and Err's message is shown as is, while Fail maps to a fixed
            // connection-error text.
            when (val r = callApi { fetchApplicationStatus() }) {
                is ApiOutcome.Ok -> {
                    status = r.data
                    // Called only after status is updated, so the caller receives the same data
                    // the screen is about to draw; it is not called on Err or Fail.
                    onRefreshed(r.data)
                }
                is ApiOutcome.Err -> error = r.message
                is ApiOutcome.Fail -> error = "ارتباط با سرور برقرار نشد"
            }
            // Reached after every branch of the when, so the spinner clears on success and failure
            // alike.
            loading = false
        }
    }

    // Keyed on Unit, so the initial fetch runs once per entry into composition and not on
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // The Box draws the capture overlay after the scrolling column, so the overlay sits on top
    // whenever captureDoc is set. It uses SELFIE mode only for selfie_with_id and takes its label
    // and hint from DOC_LABELS and DOC_HINTS, with fallbacks. A new capture replaces any earlier
    // photo for the same key, because Map plus overwrites that entry.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .systemBarsPadding()
                .padding(horizontal = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(40.dp))
            // Copied into a local val so the smart cast after the null check holds; status is a
            // delegated var and cannot be smart-cast directly.
            val st = status
            if (loading) {
                CircularProgressIndicator(Modifier.size(36.dp))
                Spacer(Modifier.height(14.dp))
                Text("در حال دریافت وضعیت درخواست…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp)
            } else if (st == null || !st.exists) {
                // A non-null status with exists false means the server reports no application. A
                // null status means no fetch has succeeded yet, and only that case offers the
                // error and a retry.
                if (st != null) {
                    Icon(
                        Icons.Filled.Storefront, null,
                        modifier = Modifier.size(44.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("پروندهٔ پذیرندگی برای حساب شما یافت نشد",
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                } else {
                    // Reached only when no fetch has ever succeeded and loading is false, so error
                    // holds the last failure's message.
                    ErrorBanner(error)
                    Spacer(Modifier.height(12.dp))
                    // Retry runs the same load(), which clears error and shows the spinner until
                    // the next outcome.
                    BrandButton("تلاش مجدد", { load() }, Modifier.fillMaxWidth())
                }
            } else {
                // Both review stages count as pending. Every other status, ACTIVE included, gets
                // the error-colored circle and the ErrorOutline icon below.
                val pending = st.status == "PENDING_EXPERT" || st.status == "PENDING_MANAGER"
                Surface(
                    shape = CircleShape,
                    color = if (pending) MaterialTheme.colorScheme.primary.copy(0.1f)
                            else MaterialTheme.colorScheme.errorContainer.copy(0.5f),
                ) {
                    Icon(
                        if (pending) Icons.Filled.HourglassTop else Icons.Filled.ErrorOutline,
                        null, modifier = Modifier.padding(15.dp).size(34.dp),
                        tint = if (pending) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // Falls back to a generic title when storeName is null.
                Text(st.storeName ?: "پذیرندگی شما",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(4.dp))
                // Branches are checked in order: pending, then REJECTED unless a resubmission just
                // succeeded, then ACTIVE. Any other status shows only the circle, title and
                // footer.
                if (pending) {
                    Text(
                        if (st.status == "PENDING_EXPERT")
                            "درخواست شما نزد کارشناس پذیرنده در حال بررسی است"
                        else "کارشناس تأیید کرد — در انتظار تأیید نهایی مدیر پذیرندگان",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    Surface(
                        Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                        color = ixlezaSuccess.copy(0.07f),
                        border = BorderStroke(1.dp, ixlezaSuccess.copy(0.35f)),
                    ) {
                        Text("یک درگاه به‌جای چند بانک؛ دریافت مستقیم در حساب بازرگانی‌تان",
                            Modifier.padding(12.dp), fontSize = 12.sp, lineHeight = 18.sp)
                    }
                } else if (st.status == "REJECTED" && !submitted) {
                    Text("درخواست شما برگشت خورد",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // The reason box and its spacer appear only when the server sent a
                    // rejectionReason.
                    st.rejectionReason?.let {
                        Surface(
                            Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                            color = MaterialTheme.colorScheme.errorContainer.copy(0.4f),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(0.3f)),
                        ) { Text(it, Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            fontSize = 12.sp, lineHeight = 18.sp) }
                        Spacer(Modifier.height(12.dp))
                    }
                    // Until the user opts in, only the reassurance text and the start button show.
                    // The button clears uploadedDocs so photos from an earlier attempt are not
                    // reused.
                    if (!resubmitting) {
                        Text(
                            "نگران نباشید — فقط مدارک اعلام‌شده را دوباره عکس بگیرید و بفرستید؛ بقیهٔ مراحل از قبل کامل است.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp, textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(16.dp))
                        BrandButton("ارسال مجدد مدارک", onClick = {
                            uploadedDocs = emptyMap()
                            resubmitting = true
                        }, modifier = Modifier.fillMaxWidth(),
                            icon = Icons.Filled.CameraAlt)
                    } else {
                        // چک‌لیست مدارک خواسته‌شده؛ مدرک اعلام‌نشده خودکار کنار می‌رود.
                        val need = st.rejectedDocTypes
                            .filter { DOC_LABELS.containsKey(it) }
                            .ifEmpty { listOf("national_id_card", "business_license", "selfie_with_id") }
                        // need keeps only the rejected types that DOC_LABELS knows, and falls back
                        // to the three identity documents when none remain. For example,
                        // [store_photo, x] gives [store_photo], while [x] or an empty list gives
                        // the default three. need is therefore never empty, and allReady always
                        // needs at least one capture.
                        val allReady = need.all { it in uploadedDocs }
                        Spacer(Modifier.height(6.dp))
                        Text("این مدارک را دوباره بفرستید:",
                            fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        // One row per required key; its button sets captureDoc, which opens the
                        // overlay for that key, and the row turns green once uploadedDocs holds an
                        // entry for it.
                        need.forEach { key ->
                            val done = key in uploadedDocs
                            Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                                shape = RoundedCornerShape(14.dp),
                                color = if (done) ixlezaSuccess.copy(0.07f)
                                        else MaterialTheme.colorScheme.surfaceVariant.copy(0.4f),
                                border = BorderStroke(1.dp,
                                    if (done) ixlezaSuccess.copy(0.4f)
                                    else MaterialTheme.colorScheme.outlineVariant.copy(0.7f))) {
                                Row(Modifier.padding(12.dp).fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Surface(shape = CircleShape, modifier = Modifier.size(24.dp),
                                        color = if (done) ixlezaSuccess
                                                else Color.Transparent,
                                        border = if (done) null
                                                else BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
                                        Box(contentAlignment = Alignment.Center) {
                                            if (done) Icon(Icons.Filled.Check, null,
                                                tint = Color.White, modifier = Modifier.size(14.dp))
                                        }
                                    }
                                    // store_photo and sheba_iban_doc have labels but no hints, so
                                    // their overlay gets the fallback hint and DOCUMENT mode.
                                    Text(DOC_LABELS[key] ?: key, fontSize = 12.5.sp,
                                        fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface,
                                        modifier = Modifier.weight(1f).padding(start = 10.dp))
                                    TextButton(onClick = { captureDoc = key }) {
                                        Text(if (done) "عکس مجدد" else "عکس گرفتن", fontSize = 11.sp)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        ErrorBanner(error)
                        Spacer(Modifier.height(10.dp))
                        // The button is enabled only when every required document is captured and
                        // no send is running. onClick still checks allReady and sets an error
                        // instead of sending when something is missing.
                        BrandButton(
                            if (sending) "در حال ارسال…" else "ارسال برای بررسی مجدد",
                            onClick = {
                                if (!allReady) { error = "همهٔ مدارک اعلام‌شده را عکس بگیرید" }
                                else scope.launch {
                                    sending = true
                                    error = null
                                    // Only entries whose keys are in the current need list are
                                    // sent, so a capture for a key that is no longer required
                                    // stays out of the request.
                                    when (val r = callApi {
                                        resubmitDocuments(uploadedDocs.filterKeys { it in need })
                                    }) {
                                        is ApiOutcome.Ok -> {
                                            // Setting submitted hides the rejected branch at once,
                                            // and load() then fetches the new status. load starts
                                            // its own coroutine, so sending is cleared below
                                            // without waiting for that refresh.
                                            submitted = true
                                            resubmitting = false
                                            // رفرش وضعیت پس از ارسال
                                            load()
                                        }
                                        is ApiOutcome.Err -> error = r.message
                                        is ApiOutcome.Fail -> error = "ارسال ناموفق بود"
                                    }
                                    // Runs after every outcome, so after an error the button is
                                    // enabled again and the user can retry with the same captures.
                                    sending = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = allReady && !sending, loading = sending,
                        )
                        if (submitted) {
                            Spacer(Modifier.height(10.dp))
                            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                                color = ixlezaSuccess.copy(0.09f),
                                border = BorderStroke(1.dp, ixlezaSuccess.copy(0.45f))) {
                                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Filled.Check, null,
                                        tint = ixlezaSuccess,
                                        modifier = Modifier.size(18.dp))
                                    Text("مدارک ارسال شد — پس از بررسی کارشناس نتیجه را همین‌جا می‌بینید.",
                                        Modifier.padding(start = 8.dp), fontSize = 11.5.sp,
                                        fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                } else if (st.status == "ACTIVE") {
                    Text("پذیرندگی شما فعال است!",
                        color = ixlezaSuccess,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(14.dp))
                // Date() is read during composition, so the time shown is when this part was last
                // recomposed, not when the status arrived. It is formatted as HH:mm with
                // Locale.ROOT and then passed through Fmt.fa.
                Text(
                    "آخرین به‌روزرسانی: " + Fmt.fa(
                        SimpleDateFormat("HH:mm", Locale.ROOT).format(Date())
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.5.sp,
                )
                // Manual refresh; load() sets loading to true, so the status view is replaced by
                // the spinner until the fetch ends.
                TextButton(onClick = { load() }) {
                    Text("بررسی مجدد وضعیت", style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(8.dp))
                // Passes the tap straight to onClose; this screen clears none of its own state
                // here.
                TextButton(onClick = onClose) {
                    Text("خروج از حساب", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(30.dp))
        }
        // تمام‌صفحهٔ دوربین روی وضعیت
        captureDoc?.let { key ->
            DocCaptureScreen(
                mode = if (key == "selfie_with_id") DocCaptureMode.SELFIE else DocCaptureMode.DOCUMENT,
                label = DOC_LABELS[key] ?: "مدرک",
                hint = DOC_HINTS[key] ?: "",
                onCaptured = { dataUrl ->
                    uploadedDocs = uploadedDocs + (key to dataUrl)
                    captureDoc = null
                },
                onClose = { captureDoc = null },
            )
        }
    }
}

/** برچسب فارسی هر نوع مدرک. */
internal val DOC_LABELS = mapOf(
    "national_id_card" to "کارت ملی یا شناسنامه",
    "business_license" to "جواز کسب / جواز فعالیت",
    "selfie_with_id" to "سلفی با مدرک شناسایی",
    "sheba_iban_doc" to "سند شبا",
    "store_photo" to "عکس فروشگاه",
)

/** راهنمای ریز هر مدرک. */
internal val DOC_HINTS = mapOf(
    "national_id_card" to "مدرک را داخل کادر قرار دهید — تمام متن‌ها خوانا باشد",
    "business_license" to "جواز کسب یا جواز فعالیت کسب‌وکار خود را داخل کادر قرار دهید",
    "selfie_with_id" to "مدرک شناسایی را کنار صورت خود نگه دارید",
)

/**
 * صفحهٔ نمایش پس از تکمیل هویت.
 * - پیام: تأیید پیامک + استعلام هویت + رمز پین کامل شده ⇒ ادامهٔ ثبت‌نام
 * - `onFinished` پس از «بعداً ادامه می‌دهم» فراخوانی می‌شود.
 */
@Composable
fun ContinueRegistrationScreen(
    onContinue: () -> Unit,
    onFinished: () -> Unit = {},
) {
    // Read during composition so the coroutine below can pass it to noteContinueLater after the
    // tap.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Nothing here ever clears it, so once set the postpone button stays disabled for as long as
    // this screen is shown, even after onFinished returns.
    var busy by remember { mutableStateOf(false) }

    // Fixed content with no data loading; the column scrolls so the cards and buttons stay
    // reachable on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))

        // ── دایرهٔ چک‌مارک ──
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary.copy(0.10f),
            border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary.copy(0.35f)),
        ) {
            Box(Modifier.padding(24.dp).size(48.dp), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Check, null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(40.dp))
            }
        }
        Spacer(Modifier.height(16.dp))

        Text("حساب شما ساخته شد",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        Text("تأیید پیامک، استعلام هویت و رمز پین شما کامل شده — برای " +
             "فعال‌سازی پذیرندگی، ثبت‌نام را ادامه دهید.",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.5.sp, lineHeight = 19.sp,
            textAlign = TextAlign.Center)

        Spacer(Modifier.height(20.dp))

        // کارت مدارک تأییدشده
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = ixlezaSuccess.copy(0.07f),
            border = BorderStroke(1.dp, ixlezaSuccess.copy(0.35f)),
        ) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                Icon(Icons.Filled.Check, null,
                    tint = ixlezaSuccess,
                    modifier = Modifier.size(18.dp).padding(top = 2.dp))
                Column(Modifier.padding(start = 10.dp).fillMaxWidth()) {
                    Text("مدارک و اطلاعات شما تأیید شد",
                        color = ixlezaSuccess,
                        fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "پس از تکمیل ثبت‌نام و استعلامِ شخص حقوقی، کارشناس پذیرنده، " +
                        "سپس مدیر پذیرندگی تأیید نهایی را انجام می‌دهند. پس از آن " +
                        "می‌توانید در پنل، درگاه و کارمزد را تنظیم و تراکنش بسازید.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.5.sp, lineHeight = 18.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // کارت «یک درگاه به‌جای چند بانک…»
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(0.4f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(0.7f)),
        ) {
            Column(Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Surface(shape = CircleShape,
                        color = MaterialTheme.colorScheme.primary.copy(0.12f),
                        modifier = Modifier.size(28.dp)) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.ErrorOutline, null,
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(14.dp))
                        }
                    }
                    Text("یک درگاه به‌جای چند بانک؛ دریافت مستقیم در حساب بازرگانی‌تان",
                        modifier = Modifier.padding(start = 10.dp).weight(1f),
                        fontWeight = FontWeight.ExtraBold, fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface)
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // تب‌های نمایشی غیرفعال
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Four fixed tab tiles that share one icon and have no click handler, shown above the
            // note that nothing is active until approval.
            listOf("خانه", "تراکنش‌ها", "تسویه", "پروفایل").forEach { tab ->
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                    border = BorderStroke(1.dp,
                        MaterialTheme.colorScheme.outlineVariant.copy(0.5f)),
                ) {
                    Column(
                        Modifier.padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Filled.ErrorOutline, null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                            modifier = Modifier.size(16.dp))
                        Spacer(Modifier.height(4.dp))
                        Text(tab, fontSize = 10.5.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "تا تکمیل ثبت‌نام و تأیید کارشناس و مدیر، هیچ بخشی از برنامه فعال نیست.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.5.sp,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(22.dp))
        // onContinue is forwarded as is; this screen does nothing else before or after it.
        BrandButton("ادامه ثبت‌نام", onContinue, Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        // «بعداً ادامه می‌دهم»: ثبت انتخاب کاربر و سپس onFinished
        TextButton(
            onClick = {
                if (busy) return@TextButton
                scope.launch {
                    // busy is set first so the button is disabled while noteContinueLater runs,
                    // and onFinished is called on the same coroutine only after noteContinueLater
                    // returns.
                    busy = true
                    noteContinueLater(context)
                    onFinished()
                }
            },
            enabled = !busy,
        ) {
            Text("بعداً ادامه می‌دهم",
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(24.dp))
    }
}
