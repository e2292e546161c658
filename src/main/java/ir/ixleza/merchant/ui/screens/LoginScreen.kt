/*
 * Drives a two-step merchant sign-in: a phone number is checked locally and then with the server,
 * and a four-digit PIN typed on the on-screen pad is sent for verification. When the server asks
 * for it, an SMS device-confirmation step is added. All step and input state is remembered Compose
 * state inside LoginScreen. doCheck moves the screen from the phone step to the PIN step, and two
 * LaunchedEffect blocks submit through doVerify as soon as the PIN or the device code reaches full
 * length. A successful login saves tokens in Session and the phone in Prefs, and may first offer
 * biometric quick login through BiometricEnrollDialog and showBiometric.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.Session
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.ErrorBanner
import ir.ixleza.merchant.ui.components.MerchantLogo
import ir.ixleza.merchant.ui.components.NumPad
import ir.ixleza.merchant.ui.components.PinDots
import ir.ixleza.merchant.ui.components.PinErrorDialog
import kotlinx.coroutines.launch

/**
 * ورود — مرحلهٔ شماره همیشه LTR؛
 * مرحلهٔ پین: پین‌پد + تأیید دستگاه و پیشنهاد ورود سریع.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onRegister: () -> Unit = {}) {
    // phoneState and loadingState are kept as State objects, not only as delegates, because they
    // are passed whole to LoginScreenPhoneField, and phoneState is also passed to
    // pinVerifyRequest. The phone starts from the last saved phone, or empty.
    val phoneState = remember { mutableStateOf(Prefs.lastPhone ?: "") }
    var phone by phoneState
    var pin by remember { mutableStateOf("") }
    // A non-null value means the device-confirmation step is active and holds the server message
    // shown in its banner. Null means normal PIN entry.
    var deviceOtpStage by remember { mutableStateOf<String?>(null) } // message
    var deviceOtpCode by remember { mutableStateOf("") }
    // Holds devOtp from the server. When present it is shown on screen, and its length sets how
    // many digits trigger the automatic submit.
    var deviceOtpHint by remember { mutableStateOf<String?>(null) }
    // Only "phone" and "pin" are used. Only doCheck moves to "pin", and the change-number button
    // moves back.
    var stage by remember { mutableStateOf("phone") } // phone → pin
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    var error by remember { mutableStateOf<String?>(null) }
    // enrollDialog opens the biometric offer after a merchant login. A non-null pinError opens
    // PinErrorDialog, and pinLocked picks its locked form.
    var enrollDialog by remember { mutableStateOf(false) }
    var pinError by remember { mutableStateOf<String?>(null) }
    var pinLocked by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Computed once, because of remember. A weak-class biometric is enough to offer quick login.
    val biometricAvailable = remember { BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS }

    // Keeps only the digits of Fmt.en(phone), so input such as "0912 345 6789" becomes
    // "09123456789" (11 digits starting with 09) and passes. A 10-digit "9123456789" is rejected
    // before any network call.
    fun doCheck() {
        val p = Fmt.en(phone).filter { it.isDigit() }
        if (p.length != 11 || !p.startsWith("09")) { error = "شمارهٔ موبایل معتبر نیست"; return }
        error = null
        scope.launch {
            loading = true
            // Three outcomes are handled: Ok, Err, and anything else, which is shown as a
            // connection failure. Every branch clears loading.
            when (val r = callApi { authCheckRequest(p) }) {
                is ApiOutcome.Ok -> {
                    loading = false
                    // Only an existing account that already has a PIN can go on. A locked PIN
                    // shows the remaining minutes, and any other case points the user to
                    // registration.
                    if (r.data.exists && r.data.hasPin) {
                        if (r.data.pinLocked) {
                            error = "رمز حساب قفل شده است — ${Fmt.fa(r.data.pinLockMinutes)} دقیقه دیگر تلاش کنید"
                        } else {
                            // The stored phone is replaced with the normalized digits, so later
                            // requests and Prefs.lastPhone use that form.
                            phone = p; stage = "pin"
                        }
                    } else {
                        error = "حسابی با این شماره نیست — با دکمه\u0654 «ثبت‌نام پذیرنده» همین حالا داخل همین برنامه ثبت‌نام کنید"
                    }
                }
                is ApiOutcome.Err -> { loading = false; error = r.message }
                else -> { loading = false; error = "ارتباط با سرور برقرار نشد" }
            }
        }
    }

    // Both submits come here. p is the PIN. code is null on the first attempt and carries the SMS
    // device code on the second, so the PIN is sent again with it.
    fun doVerify(p: String, code: String? = null) {
        scope.launch {
            loading = true; error = null
            when (val r = callApi { pinVerifyRequest(p, code, phoneState) }) {
                is ApiOutcome.Ok -> {
                    // The server wants device confirmation, so the screen stays on the PIN stage
                    // and keeps pin for the resend. Only the code input is reset.
                    if (r.data.deviceVerificationRequired == true) {
                        loading = false
                        deviceOtpStage = r.data.message ?: "کد تأیید به شماره شما پیامک شد"
                        deviceOtpHint = r.data.devOtp
                        deviceOtpCode = ""
                        return@launch
                    }
                    val u = r.data.user
                    // Roles are checked in order. USER saves tokens and logs in with no biometric
                    // offer. Any other role, including a null user, is refused with no tokens
                    // saved and the PIN cleared. MERCHANT goes on below.
                    if (u?.role == "USER") {
                        Session.saveTokens(r.data.accessToken, r.data.refreshToken)
                        Prefs.lastPhone = phone
                        loading = false
                        onLoggedIn()
                        return@launch
                    }
                    if (u?.role != "MERCHANT") {
                        loading = false
                        error = "این شماره اجازه\u0654 ورود به برنامه\u0654 پذیرنده را ندارد"
                        pin = ""
                        return@launch
                    }
                    Session.saveTokens(r.data.accessToken, r.data.refreshToken)
                    Prefs.lastPhone = phone
                    loading = false
                    // The offer appears only when biometrics are available, quick login is not
                    // already on, and this phone has not declined before (see suggestedBio in
                    // onDismiss).
                    if (biometricAvailable && !Prefs.biometric && Prefs.suggestedBio != phone) enrollDialog = true
                    else onLoggedIn()
                }
                is ApiOutcome.Err -> {
                    // Clearing deviceOtpCode lets the user retype. A DEVICE_OTP_INVALID error
                    // leaves the device step open with pin kept, so only the code must be entered
                    // again.
                    loading = false; error = r.message; deviceOtpCode = ""
                    // Prefers the server's apiCode and falls back to code.
                    val code = r.apiCode ?: r.code
                    // خطای تأیید دستگاه به‌جز کد نادرست → ورود از ابتدا
                    if (deviceOtpStage != null && code != "DEVICE_OTP_INVALID") {
                        deviceOtpStage = null; deviceOtpHint = null; pin = ""
                    } else if (deviceOtpStage == null) {
                        // In plain PIN mode the PIN is always cleared. Only AUTH_INVALID_PIN or
                        // AUTH_PIN_LOCKED also opens the PIN dialog; other errors show only the
                        // banner.
                        pin = ""
                        pinLocked = r.apiCode == "AUTH_PIN_LOCKED"
                        if (r.apiCode == "AUTH_INVALID_PIN" || pinLocked) pinError = r.message
                    }
                }
                else -> { loading = false; error = "ارتباط با سرور برقرار نشد"; if (deviceOtpStage == null) pin = "" }
            }
        }
    }

    // ارسال خودکار پس از تکمیل پین ۴ رقمی یا کد تأیید دستگاه.
    LaunchedEffect(pin.length) {
        // Keyed on pin.length, so it runs after each digit. The guards keep it from firing during
        // the device step or while a request is running.
        if (stage == "pin" && pin.length == 4 && !loading && deviceOtpStage == null) {
            doVerify(pin)
        }
    }
    LaunchedEffect(deviceOtpCode.length, deviceOtpHint) {
        // Without a hint the expected length is 6. For example, a 5-character hint makes the 5th
        // digit submit. Because the effect is keyed on the hint too, a new hint is checked again.
        val expected = deviceOtpHint?.length ?: 6
        if (stage == "pin" && deviceOtpStage != null && deviceOtpCode.length == expected && !loading) {
            doVerify(pin, deviceOtpCode)
        }
    }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        MerchantLogo(size = 96.dp)
        Spacer(Modifier.height(12.dp))
        Text("پذیرنده کیف پول الکترونیکی کارنیلا", color = MaterialTheme.colorScheme.primary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(2.dp))
        Text("دریافت آنلاین واریزی‌های فروشگاه", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(28.dp))

        if (stage == "phone") {
            // شماره همیشه LTR.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                LoginScreenPhoneField(phoneState, loadingState)
            }
            Spacer(Modifier.height(14.dp))
            ErrorBanner(error)
            Spacer(Modifier.height(18.dp))
            // While loading, the button is disabled and shows its progress state, so doCheck
            // cannot start twice.
            BrandButton("ادامه", ::doCheck, Modifier.fillMaxWidth(), !loading, loading, icon = Icons.Filled.Storefront)
        } else {
            // مرحلهٔ رمز و تأیید دستگاه.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("رمز حساب کارنیلا", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text(Fmt.phonePretty(phone), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr))
            }
            Spacer(Modifier.height(16.dp))
            // Local copy so the null check can smart-cast inside this branch.
            val otpStage = deviceOtpStage
            if (otpStage != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.35f),
                ) {
                    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), horizontalAlignment = Alignment.Start) {
                        Text(deviceOtpStage ?: "", color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "ورود از دستگاه جدید نیازمند تأیید پیامکی است — کد ۶ رقمی ارسال‌شده را وارد کنید.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            lineHeight = 17.sp,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The device code always shows six dots. They turn to the error style while an
                // error is set.
                PinDots(deviceOtpCode.length, 6, error != null)
                Spacer(Modifier.height(10.dp))
                // Shown only when the server returned devOtp.
                deviceOtpHint?.let {
                    Text("محیط تست — کد: ${Fmt.fa(it)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    Spacer(Modifier.height(6.dp))
                }
            } else {
                PinDots(pin.length, error = error != null)
            }
            Spacer(Modifier.height(12.dp))
            if (loading) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
                    Spacer(Modifier.size(8.dp))
                    Text(if (otpStage != null) "در حال بررسی کد…" else "در حال بررسی رمز…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
            }
            ErrorBanner(error)
            Spacer(Modifier.height(18.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // NumPad sends -1 for backspace. Digits go to the device code (up to 6) during the
                // device step, and to the PIN (up to 4) otherwise. These caps stop input at the
                // lengths the auto-submit effects wait for.
                NumPad(onDigit = { d ->
                    if (d == -1) {
                        if (deviceOtpStage != null) { if (deviceOtpCode.isNotEmpty()) deviceOtpCode = deviceOtpCode.dropLast(1) }
                        else if (pin.isNotEmpty()) pin = pin.dropLast(1)
                    } else {
                        if (deviceOtpStage != null && deviceOtpCode.length < 6) deviceOtpCode += d
                        else if (deviceOtpStage == null && pin.length < 4) pin += d
                    }
                }, enabled = !loading)
            }
            Spacer(Modifier.height(10.dp))
            BrandButton(
                if (otpStage != null) "تلاش مجدد با رمز" else "تغییر شماره",
                {
                    // During the device step this drops the confirmation and clears the PIN so it
                    // is typed again. Otherwise it returns to the phone step.
                    if (deviceOtpStage != null) { deviceOtpStage = null; deviceOtpHint = null; deviceOtpCode = ""; pin = "" }
                    else { stage = "phone"; pin = ""; error = null }
                },
                Modifier.fillMaxWidth(),
                outline = true,
            )
        }

        Spacer(Modifier.height(20.dp))
        // پذیرنده‌ی جدید: ثبت‌نام و ساخت حساب کاملاً داخل همین برنامه.
        BrandButton("ثبت‌نام پذیرنده", onRegister, Modifier.fillMaxWidth(), enabled = !loading, icon = Icons.Filled.Storefront, outline = true)
        Spacer(Modifier.height(10.dp))
        Text(
            "ثبت‌نام کامل داخل همین برنامه انجام می‌شود: پیامک، استعلام هویت، شبا، مدارک با دوربین و پذیرش قوانین — بدون مراجعه به سایت.",
            Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )

        Spacer(Modifier.height(24.dp))
    }

    // The dialog sits over the screen. Enabling opens the system prompt, and only a successful
    // authentication turns quick login on and continues. Declining records this phone in
    // suggestedBio so the offer is skipped next time, then continues.
    if (enrollDialog) {
        BiometricEnrollDialog(
            onEnable = {
                showBiometric(ctx) {
                    Prefs.biometric = true; enrollDialog = false
                    Toast.makeText(ctx, "ورود سریع فعال شد", Toast.LENGTH_SHORT).show()
                    onLoggedIn()
                }
            },
            onDismiss = { Prefs.suggestedBio = phone; enrollDialog = false; onLoggedIn() },
        )
    }

    // Closing the dialog clears both the dialog message and the banner error.
    pinError?.let { msg -> PinErrorDialog(msg, pinLocked) { pinError = null; error = null } }
}

/** The pay gate's prompt: the same one, titled for this payment of [amountToman] toman. */
internal fun showBiometric(ctx: Context, amountToman: Long, onOk: () -> Unit) =
    showBiometric(ctx, "تأیید پرداخت با اثر انگشت", "پرداخت ${Fmt.group(amountToman)} تومان به پذیرنده", onOk)

/**
 * Returns without showing anything when ctx is not a FragmentActivity. Only success is handled:
 * cancel, error or a failed match calls nothing, and any exception while building or showing the
 * prompt is swallowed. BiometricPrompt needs a negative button when device credentials are not
 * allowed.
 */
internal fun showBiometric(
    ctx: Context,
    title: String = "ورود سریع پذیرنده کیف پول الکترونیکی کارنیلا",
    subtitle: String = "برای باز کردن صندوق فروشگاه هویت خود را تأیید کنید",
    onOk: () -> Unit,
) {
    val act = ctx as? FragmentActivity ?: return
    try {
        // The main executor runs onOk on the main thread, where callers change Compose state and
        // show a Toast.
        val prompt = BiometricPrompt(act, ContextCompat.getMainExecutor(act), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onOk()
        })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText("انصراف").build()
        )
    } catch (_: Exception) { }
}

@Composable
private fun BiometricEnrollDialog(onEnable: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside or pressing back calls onDismiss, the same path as declining, which in
    // LoginScreen records the phone and logs in.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.background) {
            BiometricEnrollDialogContent(onEnable, onDismiss)
        }
    }
}
