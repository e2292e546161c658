/*
 * Builds the merchant financial-statement screen, which loads the last 30 days of transactions,
 * shows inflow and outflow totals and a card per transaction, and can export the same rows as a
 * shared CSV file. `StatementScreen` keeps its state in remembered Compose variables, so
 * recomposition keeps them. `load` runs once through `LaunchedEffect`, fills `preview` and the
 * error, and clears `loading`. The totals, the cards and the export button all read `preview`.
 * `exportCsv` writes `preview` to a cache file, hands it to other apps through `FileProvider` and
 * a chooser, and uses `saving` to lock the button while it runs.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.StatementRow
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.ErrorBanner
import ir.ixleza.merchant.ui.components.InfoBanner
import ir.ixleza.merchant.ui.theme.signGreen
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * صفحهٔ «گزارش مالی»: خلاصهٔ ۳۰ روز گذشته، فهرست تراکنش‌ها و خروجی CSV.
 */
@Composable
fun StatementScreen() {
    // Coroutines started here are cancelled when the screen leaves composition, so a pending load
    // or export stops with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Holds the fetched rows. An error does not clear it, so a failed reload leaves the earlier
    // rows on screen beside the error.
    var preview by remember { mutableStateOf<List<StatementRow>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Stays empty until the first load, so the subtitle shows only the fixed "30 days" label at
    // first.
    var range by remember { mutableStateOf("") }

    // Each call recomputes the window from today's date, so a reload after midnight moves the
    // range forward.
    fun load() {
        scope.launch {
            loading = true
            val today = LocalDate.now()
            // Subtracting 29 days gives 30 calendar days counting today; if today is the 30th of a
            // month, `from` is the 1st.
            val from = today.minusDays(29)
            range = "${Fmt.fa(from.toString())} تا ${Fmt.fa(today.toString())}"
            // `Ok` replaces the rows and clears the error. `Err` shows the server message. `Fail`
            // shows a fixed connection message. Only `Ok` resets `err`.
            when (val out = callApi { fetchStatement(from, today) }) {
                is ApiOutcome.Ok -> { preview = out.data.preview; err = null }
                is ApiOutcome.Err -> err = out.message
                is ApiOutcome.Fail -> err = "ارتباط با سرور برقرار نشد"
            }
            // This runs after every outcome, so the spinner always gives way to results or an
            // error.
            loading = false
        }
    }

    // The `Unit` key makes the load run once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    fun exportCsv() {
        // ساخت فایل CSV در کش و اشتراک آن از طریق FileProvider.
        if (preview.isEmpty()) return
        // The button is disabled while `saving` is true, which keeps a second export from starting
        // while one is in progress.
        scope.launch {
            saving = true
            try {
                // Wraps each field in double quotes and doubles any inner quote, so commas and
                // quotes in labels stay inside one CSV cell; `a"b` becomes `"a""b"`.
                val quote: (String) -> String = { "\"" + it.replace("\"", "\"\"") + "\"" }
                val rows = mutableListOf<String>()
                val headers = listOf(
                    "تاریخ","نوع","جهت","مبلغ (تومان)","کارمزد (تومان)","وضعیت","طرف مقابل","شناسه مرجع",
                )
                rows.add(headers.joinToString(","))
                // Columns follow the header order above, and every value passes through `quote`.
                preview.forEach { t ->
                    rows.add(
                        listOf(
                            t.createdAt.take(16).replace("T", " "),
                            t.typeLabel,
                            if (t.direction == "IN") "ورود" else "خروج",
                            ((t.amountRial.toLongOrNull() ?: 0L) / 10).toString(),
                            ((t.feeRial.toLongOrNull() ?: 0L) / 10).toString(),
                            t.statusLabel,
                            t.counterpartyMasked ?: "—",
                            t.reference ?: "—",
                        ).joinToString(",", transform = quote)
                    )
                }

                // `mkdirs` is harmless when the folder already exists. Files stay in app cache and
                // are never deleted here.
                val cacheDir = File(context.cacheDir, "exports").apply { mkdirs() }
                // `Locale.US` keeps ASCII digits in the timestamp, so the file name does not
                // depend on the device language.
                val date = "RPT-" + SimpleDateFormat("yyMMdd-HHmmss", Locale.US).format(Date())
                val file = File(cacheDir, "Ixleza-Merchant-$date.csv")
                // The leading byte-order mark lets spreadsheet programs read the Persian text as
                // UTF-8. Lines are joined with `\n` only.
                file.writeText("\uFEFF${rows.joinToString("\n")}")

                // `getUriForFile` throws if this authority or the exports path is not configured
                // for the provider; that exception is handled by the catch below.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file,
                )
                // The read-grant flag lets the chosen app open the content URI without storage
                // permission.
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("text/csv")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(
                    Intent.createChooser(intent, "اشتراک گزارش مالی"),
                )
            } catch (e: Exception) {
                // Any failure, from file writing to starting the chooser, becomes one short toast,
                // and the exception is dropped.
                Toast.makeText(context, "تهیهٔ گزارش ناموفق بود", Toast.LENGTH_SHORT).show()
            }
            // This sits after the try/catch, so the button unlocks whether the export succeeds or
            // fails.
            saving = false
        }
    }

    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Description, null,
                Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(6.dp))
            Text("گزارش مالی",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
        Text(
            "۳۰ روز گذشته" + if (range.isNotEmpty()) " · $range" else "",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
        )
        Spacer(Modifier.height(12.dp))

        // While loading, only the spinner shows, so stale rows are hidden during a reload.
        if (loading) {
            Spacer(Modifier.height(24.dp))
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top) {
                CircularProgressIndicator(
                    Modifier.size(22.dp), strokeWidth = 2.5.dp,
                )
            }
        } else {
            ErrorBanner(err)
            // The empty-range notice appears only when there are no rows and no error, so a failed
            // fetch is not reported as an empty period.
            if (preview.isEmpty() && err == null) {
                InfoBanner(
                    "در این بازه تراکنشی ثبت نشده است.",
                )
            }

            // خلاصه ساده: ورود و خروج کل بازه.
            val totalIn = preview.filter { it.direction == "IN" }
                .sumOf { (it.amountRial.toLongOrNull() ?: 0L) / 10 }
            // Rials are divided by 10 and truncated, and unparsable amounts count as 0: "12345"
            // adds 1234. Only the exact direction "OUT" counts here, but the cards and CSV treat
            // any direction other than "IN" as outgoing. A row with another value therefore shows
            // as outgoing yet is left out of both totals.
            val totalOut = preview.filter { it.direction == "OUT" }
                .sumOf { (it.amountRial.toLongOrNull() ?: 0L) / 10 }

            // The summary cards are skipped for an empty list rather than showing two zero totals.
            if (preview.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Surface(
                        Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                            Text("جمع ورودی",
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                fontSize = 10.sp)
                            Text(
                                "${Fmt.group(totalIn)} تومان",
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                    Surface(
                        Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.errorContainer,
                    ) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                            Text("جمع خروجی",
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                fontSize = 10.sp)
                            Text(
                                "${Fmt.group(totalOut)} تومان",
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // One card per row, in the order the server returned them. The list sits inside the
            // scrolling column, so all rows are composed at once.
            preview.forEach { t ->
                Surface(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // A down arrow in the sign color marks incoming money; every other
                            // direction gets an up arrow in the error color.
                            val arrow = if (t.direction == "IN") "▼" else "▲"
                            val arrowColor = if (t.direction == "IN") signGreen
                            else MaterialTheme.colorScheme.error
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(arrow, color = arrowColor, fontSize = 12.sp)
                                Spacer(Modifier.width(5.dp))
                                Text(t.typeLabel,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold)
                            }
                            // The counterparty is appended after a separator only when it is
                            // present; the CSV writes a dash instead.
                            Text(
                                Fmt.jalaliShort(t.createdAt) +
                                    (t.counterpartyMasked?.let { " · $it" } ?: ""),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 10.sp,
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            val color = if (t.direction == "IN") signGreen
                            else MaterialTheme.colorScheme.error
                            // Uses the same Rial-to-toman truncation as the totals and the CSV, so
                            // the three agree for each row.
                            Text(
                                Fmt.group((t.amountRial.toLongOrNull() ?: 0L) / 10),
                                color = color,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                            Text(t.statusLabel,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 9.sp)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // The button shows its loading state and stays disabled during an export, and it is also
        // disabled when there are no rows, which matches the early return in `exportCsv`.
        BrandButton(
            text = "دریافت CSV",
            onClick = { exportCsv() },
            enabled = preview.isNotEmpty() && !saving,
            loading = saving,
            icon = Icons.Filled.FileDownload,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(24.dp))
    }
}
