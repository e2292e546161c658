/*
 * Draws the body of the receipt scan screen when the camera is not in use. It shows one of two
 * modes, chosen by manualOpen: a prompt that asks for camera permission, or a form for typing the
 * receipt code by hand. All changing values live in MutableState holders passed in by the caller,
 * so writes made here are seen by whoever owns those states, and reading them makes the column
 * recompose. Submitting a code passes it, together with haptic, scope, ctx and the status, loading
 * and result states, to verifyReceiptPayload. Both modes show the close button, which only calls
 * onClose.
 */
package ir.ixleza.merchant.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.data.VerifyReceiptData
import ir.ixleza.merchant.ui.Fmt
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps only references and no state of its own, so a new instance built over the same
 * MutableState objects shows the same screen.
 */
internal class ScanReceiptColumnContent(
    private val gold: Color,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onClose: () -> Unit,
    private val manualOpen: MutableState<Boolean>,
    private val manualRef: MutableState<String>,
    private val statusMsg: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val result: MutableState<VerifyReceiptData?>,
) {

    /**
     * Because it is an operator invoke, an instance is called like a composable function, for
     * example content().
     */
    @Composable
    operator fun invoke() {
        // verticalScroll comes before the inset and 28/20 dp padding modifiers, so that padding
        // sits inside the scrolled content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The camera prompt is the default mode, shown while manualOpen is false.
            if (!manualOpen.value) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(
                            gold.copy(alpha = 0.14f),
                            RoundedCornerShape(20.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.QrCodeScanner,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = gold,
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))

                Text(
                    text = "برای اسکن رسید مشتری، اجازهٔ دسترسی به دوربین لازم است",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(6.dp))

                Text(
                    text = "دسترسی فقط برای خواندن QR و بارکد روی رسید استفاده می‌شود. بدون دوربین هم می‌توانید کد را دستی وارد کنید.",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(22.dp))

                // Tapping asks for CAMERA permission through the launcher; the caller that created
                // the launcher handles the Boolean result, not this class.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                        ),
                    shape = RoundedCornerShape(14.dp),
                    color = gold,
                    content = ScanReceiptButtonLabels.grantCameraButtonContent,
                )

                Spacer(modifier = Modifier.height(10.dp))

                // Writing true to manualOpen switches to the else branch on the next
                // recomposition; the text the user typed before stays in manualRef.
                TextButton(
                    onClick = { manualOpen.value = true },
                    content = { ManualEntrySwitchLabel(gold)() },
                )
            } else {
                // Manual mode uses a larger top spacer, since no icon block sits above the text
                // here.
                Spacer(modifier = Modifier.height(40.dp))

                Text(
                    text = "کد رسید را از روی کاغذ یا پیامک وارد کنید",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(12.dp))

                // Locale.ROOT keeps uppercasing the same on every device locale, so for example
                // "ab12" always becomes "AB12". take(20) cuts a pasted 25 character code to its
                // first 20 characters and leaves shorter input as it is.
                ManualEntryCard(
                    value = manualRef.value,
                    // Normalize the typed code and keep at most 20 characters
                    onValueChange = { v: String ->
                        val s = Fmt.en(v).uppercase(Locale.ROOT)
                        manualRef.value = s.take(20)
                    },
                    onSubmit = {
                        if (manualRef.value.isNotBlank()) {
                            // A blank or whitespace-only code does nothing. Otherwise the stored
                            // value, already uppercased and at most 20 characters long, is sent as
                            // it is, with no extra trimming.
                            verifyReceiptPayload(
                                haptic,
                                statusMsg,
                                scope,
                                loading,
                                result,
                                ctx,
                                manualRef.value
                            )
                        }
                    },
                    onBack = { manualOpen.value = false },
                )
            }

            // This sits outside the if/else, so close is offered in both modes and always below
            // their content.
            TextButton(
                onClick = onClose,
                content = ScanReceiptButtonLabels.closeButtonContent,
            )
        }
    }
}
