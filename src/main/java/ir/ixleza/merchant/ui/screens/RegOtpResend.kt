/*
 * Passes the same state holders to sendRegOtp, so a resend updates the same sending, error and
 * cooldown state as the first send.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun resendOtp(
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    devOtp: MutableState<String>,
    phone: String,
    cooldownLeft: MutableState<Int>
) = sendRegOtp(sending, error, devOtp, phone, cooldownLeft)
