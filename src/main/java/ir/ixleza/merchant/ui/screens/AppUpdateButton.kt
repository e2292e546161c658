/*
 * Shows a small spinner while updateChecking is true, and otherwise a text button that launches
 * checkForUpdate in the supplied scope. checkForUpdate raises and clears updateChecking itself, so
 * the swap between button and spinner comes only from recomposition on that shared state.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ixleza.merchant.data.AppReleaseData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** App update button: shows a progress indicator while a check is running. */
internal class AppUpdateButton(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val updateChecking: MutableState<Boolean>,
    private val appCode: MutableState<Int>,
    private val gateRel: MutableState<AppReleaseData?>,
) {

    @Composable
    operator fun invoke() {
        if (updateChecking.value) CircularProgressIndicator(
        Modifier.size(18.dp), strokeWidth = 2.dp,
    ) else TextButton(
        onClick = remember(scope, ctx) {
            { if (!updateChecking.value) scope.launch { checkForUpdate(ctx = ctx, updateChecking = updateChecking, appCode = appCode, gateRel = gateRel) } }
        },
        content = updateButtonLabel,
    )
    }
}
