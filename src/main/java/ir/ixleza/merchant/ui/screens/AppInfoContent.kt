/*
 * Renders the app's version row and an update-check row as setting entries. Both rows read the
 * caller-owned version states. The update row's trailing slot builds an AppUpdateButton from the
 * same scope, context and states, so any check it starts writes back into this screen's
 * updateChecking and gateRel.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.AppReleaseData
import ir.ixleza.merchant.ui.Fmt
import kotlinx.coroutines.CoroutineScope

/** App info + update as setting rows; update lives here. */
internal class AppInfoContent(
    private val appVersion: MutableState<String>,
    private val appCode: MutableState<Int>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val updateChecking: MutableState<Boolean>,
    private val gateRel: MutableState<AppReleaseData?>,
) {

    @Composable
    operator fun invoke() {
        // Dots in the version name are swapped for '٫' before the name goes through Fmt.fa, and
        // the integer code follows in parentheses.
        InfoRow(
        Icons.Filled.Smartphone, "نسخهٔ برنامه",
        "${Fmt.fa(appVersion.value.replace('.', '٫'))} (${Fmt.fa(appCode.value)})",
        subtitle = "با دکمهٔ زیر می‌توانید همین حالا آخرین نسخه را بررسی کنید",
    )
    CardDivider()
    settingRow(
        Icons.Filled.Refresh, "بررسی به‌روزرسانی",
        sub = updateRowSubtitle,
        trailing = { AppUpdateButton(scope, ctx, updateChecking, appCode, gateRel)() },
    )
    }
}
