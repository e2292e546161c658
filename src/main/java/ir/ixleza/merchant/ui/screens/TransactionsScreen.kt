/*
 * Shows a paged, filterable transaction list. A suspend loader fetches pages of 20 into local
 * Compose state, on the first composition, on each positive refreshKey, when the list nears its
 * end, or from the tail button. The type, date and search filters apply only to rows already
 * loaded, so chip counts and results grow as pages arrive. A first-page failure replaces the list
 * with an error state. A later-page failure is kept in moreError and offered again from the tail
 * button.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.Txn
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.TxnUi
import ir.ixleza.merchant.ui.components.EmptyState
import ir.ixleza.merchant.ui.components.LoadingBox

import java.time.Instant
import kotlinx.coroutines.launch

@Composable
fun TransactionsScreen(
    refreshKey: Int = 0,
    initialTxnId: String? = null,
    onTxn: (String) -> Unit,
) {
    // Holds every loaded page in order: page 1 replaces it, and each later page is appended, so 3
    // pages of 20 give 60 rows.
    var list by remember { mutableStateOf(listOf<Txn>()) }
    // Last page the server confirmed. The next request is always page + 1, so a failed page leaves
    // this unchanged and a retry asks for the same page again.
    var page by remember { mutableStateOf(1) }
    var totalPages by remember { mutableStateOf(1) }
    var total by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A later page's failure, offered again in the list's tail while the loaded rows stay.
    var moreError by remember { mutableStateOf<String?>(null) }
    var typeFilter by remember { mutableStateOf<String?>(null) } // INCOME/SETTLEMENT/REFUND
    var dateFilter by remember { mutableStateOf(0) }             // 0 all,1 today,2 week,3 month
    var query by remember { mutableStateOf("") }

    // Either p <= 1 (reload) or page + 1 (append). The server's page, totalPages and total
    // overwrite local state only on success.
    suspend fun loadPage(p: Int) {
        if (p <= 1) loading = true else loadingMore = true
        error = null; moreError = null
        // Page size is fixed at 20.
        when (val r = callApi { ServiceLocator.api.transactions(p, 20) }) {
            is ApiOutcome.Ok -> {
                list = if (p <= 1) r.data.transactions else list + r.data.transactions
                page = r.data.page
                totalPages = r.data.totalPages
                total = r.data.total
            }
            is ApiOutcome.Err -> error = r.message
            is ApiOutcome.Fail -> error = "ارتباط با سرور برقرار نشد"
        }
        // A later page's error is moved out of error, so the when below still shows the rows
        // already loaded and does not show the full-screen error state.
        if (p > 1) { moreError = error; error = null }
        // Both flags are cleared whatever the outcome, so a failure never leaves a spinner running
        // or blocks further loads.
        loading = false; loadingMore = false
    }

    val scope = rememberCoroutineScope()
    // Runs once per entry into composition. The refreshKey effect skips 0, so the default key does
    // not cause a second load on entry.
    LaunchedEffect(Unit) { loadPage(1) }
    LaunchedEffect(refreshKey) { if (refreshKey > 0) loadPage(1) }

    // These flags decide whether the settlement and refund chips appear. They only see loaded
    // rows, so a chip can appear after a later page arrives.
    val hasSettlement = list.any { TxnUi.filterBucket(it) == "SETTLEMENT" }
    val hasRefund = list.any { TxnUi.filterBucket(it) == "REFUND" }

    val typeChips = buildList {
        add(null to "همه")
        add("INCOME" to "واریزی")
        if (hasSettlement) add("SETTLEMENT" to "تسویه")
        if (hasRefund) add("REFUND" to "برگشت")
    }
    // Keys match the dateFilter cases below: 1 uses Fmt.isToday, while 2 and 3 are rolling windows
    // back from the current time, not calendar periods.
    val dateChips = listOf(0 to "همه", 1 to "امروز", 2 to "۷ روز", 3 to "۳۰ روز")

    val filtered = list.filter { t ->
        val typeOk = typeFilter == null || TxnUi.filterBucket(t) == typeFilter
        val dateOk = when (dateFilter) {
            1 -> Fmt.isToday(t.createdAt)
            // 7L * 86400 is 604800 seconds. The Long literal keeps the later milliseconds
            // multiplication in Long.
            2 -> withinSeconds(t.createdAt, 7L * 86400)
            3 -> withinSeconds(t.createdAt, 30L * 86400)
            else -> true
        }
        // All three checks must pass, so the type, date and query filters narrow the results
        // together.
        typeOk && dateOk && matchesQuery(t, query)
    }

    // Infinite scroll: load next page when nearing the end
    val listState = rememberLazyListState()
    val nearBottom by remember {
        derivedStateOf {
            // With no items laid out, last falls back to 0 and totalItemsCount is 0, so nearBottom
            // is true. The guards in the effect below stop that from loading while loading is set
            // or no later page exists.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // For 20 rows plus the tail item (21 items), this becomes true once the item at index
            // 17 is visible.
            last >= listState.layoutInfo.totalItemsCount - 4
        }
    }
    // Keyed on the boolean, so this runs only when nearBottom flips. If it stays true after a page
    // arrives, the tail's button loads the next one.
    LaunchedEffect(nearBottom) {
        if (nearBottom && !loading && !loadingMore && page < totalPages) loadPage(page + 1)
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("گردش حساب", style = MaterialTheme.typography.titleLarge)
                // The count is the server's total across all pages, not the number of rows loaded.
                if (total > 0) Text("${Fmt.fa(total)} تراکنش", fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            typeChips.forEach { (key, label) ->
                val count = if (key == null) list.size else list.count { TxnUi.filterBucket(it) == key }
                FilterChip(
                    selected = typeFilter == key,
                    onClick = { typeFilter = key },
                    label = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(label, fontSize = 11.sp)
                            Spacer(Modifier.width(3.dp))
                            // The count takes the primary colour only on the selected chip.
                            Text(Fmt.fa(count), fontSize = 9.sp, color = if (typeFilter == key) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    },
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            dateChips.forEach { (v, label) ->
                FilterChip(
                    selected = dateFilter == v,
                    onClick = { dateFilter = v },
                    label = { Text(label, fontSize = 11.sp) },
                )
            }
        }
        OutlinedTextField(
            value = query, onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            placeholder = { Text("جستجو") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Spacer(Modifier.height(8.dp))

        // Order matters: the loading state wins over everything else, and error is only set here
        // by a first-page failure, so later-page failures never reach this branch.
        when {
            loading -> LoadingBox()
            error != null -> EmptyState(Icons.Filled.History, "ارتباط برقرار نشد", error ?: "")
            filtered.isEmpty() -> EmptyState(
                Icons.Filled.History,
                if (list.isEmpty()) "هنوز تراکنشی ثبت نشده است" else "تراکنشی در این فیلتر یافت نشد",
                if (list.isEmpty()) "واریزی‌های مشتری‌ها همین‌جا جمع می‌شود" else "فیلتر دیگری را امتحان کنید",
            )
            else -> {
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), state = listState) {
                    // Each row is keyed by id, falling back to reference and then to the object's
                    // hash when id is blank.
                    items(filtered.size, TxnItemKey({ it.id.ifBlank { it.reference ?: it.hashCode().toString() } }, filtered),
                        TxnItemContentType(TxnItemNullContentType, filtered)) { TxnItemContent(filtered, initialTxnId, onTxn)(this, it) }
                    // A fixed-key tail item after the rows, so nearBottom also counts it in
                    // totalItemsCount.
                    item("tail") {
                        when {
                            loadingMore -> LoadingBox()
                            // The button loads page + 1 directly, bypassing the nearBottom effect.
                            // It is the way forward when nearBottom stays true after a page
                            // arrives, and its label carries moreError when the last attempt
                            // failed.
                            page < totalPages -> TextButton(
                                onClick = { scope.launch { loadPage(page + 1) } },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            ) { Text(moreError?.let { "$it — تلاش مجدد" } ?: "بارگذاری موارد بیشتر", fontSize = 12.sp) }
                            filtered.isNotEmpty() -> Text(
                                "همه‌ی ${Fmt.fa(total)} تراکنش نمایش داده شد",
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** a transaction within the last [seconds] (parsed from ISO instant); true if unparseable */
private fun withinSeconds(iso: String?, seconds: Long): Boolean {
    if (iso == null) return false
    val t = try { Instant.parse(iso).toEpochMilli() } catch (_: Exception) { return true }
    // Compares milliseconds: for the 7-day window the limit is 604800000 ms.
    return System.currentTimeMillis() - t <= seconds * 1000
}

private fun matchesQuery(t: Txn, raw: String): Boolean {
    // Only surrounding spaces are trimmed, so an all-blank query matches every row.
    val q = raw.trim()
    if (q.isEmpty()) return true
    // Null fields are dropped, and the formatted amount is added so the displayed amount text can
    // be searched. Because the fields are joined with spaces, a query can match text that spans
    // two adjacent fields.
    return listOfNotNull(t.reference, t.description, t.note, Fmt.toman(t.amount))
        .joinToString(" ").contains(q, ignoreCase = true)
}
