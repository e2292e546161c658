/*
 * Lets the user type a merchant code or paste a QR link, previews the matching merchant while they
 * type, and passes a code to onCode by submitting or by tapping the preview. Each edit passes
 * through Fmt.en and QrPayload.clean. That restarts an effect keyed on the text, which waits 400
 * ms and then calls lookupMerchant on the IO dispatcher. The result is held as a MerchantLookup:
 * Silent shows nothing, Found shows a PickCard and NotFound shows a message. Submitting goes
 * through QrPayload.route instead, which can reject text with its own message.
 */
package ir.ixleza.merchant.ui.screens

import android.net.Uri
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.ServerConfig
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.ErrorBanner
import ir.ixleza.merchant.ui.components.QrPayload
import ir.ixleza.merchant.ui.components.QrRoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Typed merchant code (or QR link): a found merchant is previewed; the code goes to [onCode]. */
@Composable
fun ManualCodeScreen(onCode: (String) -> Unit, onBack: () -> Unit) {
    // rememberSaveable keeps the typed code across recreation; error and lookup start fresh.
    var code by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Any failed or unfinished lookup is Silent, so the screen then shows no card and no message.
    var lookup by remember { mutableStateOf<MerchantLookup>(MerchantLookup.Silent) }

    // Looked up after a short pause in typing; only input that routes to a merchant code is asked.
    LaunchedEffect(code) {
        // Reset first, so a card for the previous text disappears as soon as the text changes.
        lookup = MerchantLookup.Silent
        // Text from which no code can be extracted never reaches the network.
        val c = QrPayload.extract(code) ?: return@LaunchedEffect
        // Each keystroke changes the key and cancels this effect mid-delay, so only text left
        // unchanged for 400 ms is looked up.
        delay(400)
        // If the text changes during the request, the effect is cancelled and the old answer is
        // not stored.
        lookup = lookupMerchant(c)
    }

    fun submit() {
        // null means nothing routable was typed; Rejected carries its own message; Code hands on
        // the routed code, not the raw text.
        when (val r = QrPayload.route(code)) {
            null -> error = "کد پذیرنده را وارد کنید"
            is QrRoute.Rejected -> error = r.message
            is QrRoute.Code -> onCode(r.code)
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت") }
            Text("ورود دستی کد پذیرنده", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.onSurface)
        }
        Text("کد پذیرنده را از زیر QR یا پوستر فروشگاه وارد کنید", fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        // The field stores the cleaned text, so it shows the normalised form; every edit also
        // clears the submit error.
        OutlinedTextField(
            code,
            { code = QrPayload.clean(Fmt.en(it)); error = null },
            Modifier.fillMaxWidth(),
            label = { Text("کد پذیرنده") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
        )
        Spacer(Modifier.height(10.dp))
        when (val l = lookup) {
            is MerchantLookup.Found -> l.merchant.let {
                // A blank code in the profile falls back to the code extracted from the current
                // text.
                val c = it.merchantCode.ifBlank { QrPayload.extract(code).orEmpty() }
                // Tapping the card sends that code straight to onCode, without going through
                // route; this it is the card's code string.
                PickCard(MerchantPick(it.storeName, c, it.category, it.address, it.phone, it.hours)) { onCode(it) }
            }
            is MerchantLookup.NotFound -> Text(l.message ?: "پذیرنده‌ای با این کد پیدا نشد",
                fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
            MerchantLookup.Silent -> {}
        }
        Spacer(Modifier.height(10.dp))
        ErrorBanner(error)
        Spacer(Modifier.height(12.dp))
        // Enabled for any non-blank text; submit still does the validation.
        BrandButton("ادامه", { submit() }, Modifier.fillMaxWidth(), enabled = code.isNotBlank())
    }
}

@Composable
private fun PickCard(pick: MerchantPick, onPick: (String) -> Unit) {
    // The whole card is the click target.
    Surface(
        Modifier.fillMaxWidth().clickable { onPick(pick.code) },
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Filled.Storefront, null, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(pick.name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The category is left out when null, so the line may be just the code.
                Text(listOfNotNull(pick.category, pick.code).joinToString(" · "), fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Address and formatted phone each get a line only when present.
                listOfNotNull(pick.address, pick.phone?.let { Fmt.phonePretty(it) }).forEach {
                    Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The hours show only with exactly seven entries, read by index against WEEK, so
                // entry 0 is Saturday; any other length hides them.
                pick.hours?.takeIf { it.size == 7 }?.forEachIndexed { i, h ->
                    Text(WEEK[i] + ": " + if (h.isClosed) "تعطیل" else Fmt.fa("${h.openTime}–${h.closeTime}"),
                        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Saturday to Friday, the order hours entries are indexed in.
 */
private val WEEK = listOf("شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه")

/** Public profile of a merchant by code; a failed call or an unreadable answer stays silent. */
private suspend fun lookupMerchant(code: String): MerchantLookup = withContext(Dispatchers.IO) {
    // Any exception, from the network or from JSON decoding, becomes Silent instead of a not-found
    // message.
    try {
        // Uri.encode escapes the code, so characters such as a slash cannot change the path.
        val req = Request.Builder().url("${ServerConfig.baseUrl()}/api/v1/public/merchants/${Uri.encode(code)}").build()
        ServiceLocator.plainHttp.newCall(req).execute().use { resp ->
            val env = ServiceLocator.json.decodeFromString(PublicMerchantEnvelopeDto.serializer(), resp.body?.string().orEmpty())
            val m = env.data
            // Found needs both success and data; otherwise the server's error message goes into
            // NotFound, or null, and the screen then shows its default text.
            if (env.success && m != null) MerchantLookup.Found(m) else MerchantLookup.NotFound(env.error?.message)
        }
    } catch (_: Exception) {
        MerchantLookup.Silent
    }
}
