/*
 * Runs merchant sign-up as one composable state machine. step holds an MRegStep, and go() moves
 * between steps and clears the shared error and loading flags. Each when-branch draws one step
 * with its own remembered local state. Answers are written into one remembered RegDraft, which
 * submitRegistration turns into a MerchantRegisterBody once Submitting is entered. A new applicant
 * goes Phone, Otp, BirthDate, IdentityConfirm, Nc, then SetPin, where the tokens are saved; a
 * signed-in account (continuing) starts at Terms. Terms, StoreBasics, Sheba, Docs and Submitting
 * follow. Network helpers report through MutableState parameters, which the screen reads while
 * they are suspended.
 */
package ir.ixleza.merchant.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.biometric.BiometricManager
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.IdentityNames
import ir.ixleza.merchant.data.MerchantRegisterBody
import ir.ixleza.merchant.data.MerchantTermsData
import ir.ixleza.merchant.data.PhoneBody
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.RegisterDocBody
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.Session
import ir.ixleza.merchant.data.VanityCardData
import ir.ixleza.merchant.data.callApi
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.ErrorBanner
import ir.ixleza.merchant.ui.components.LoadingBox
import ir.ixleza.merchant.ui.components.NumPad
import ir.ixleza.merchant.ui.components.PinDots
import ir.ixleza.merchant.ui.components.ixlezaGradient
import ir.ixleza.merchant.ui.theme.ixlezaSuccess
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Asks the server whether the 24 digits after IR belong to the applicant. verifiedState receives
 * the verification id that the Continue button copies into the draft, and owner and bank names
 * feed the green confirmation line.
 */
private suspend fun verifyShebaStep(digits: String, verifyingState: MutableState<Boolean>, errorState: MutableState<String?>, verifiedState: MutableState<String?>, ownerNameState: MutableState<String>, bankNameState: MutableState<String?>) {
    // The verifying flag is reset in every branch below, and the old error is cleared before the
    // call.
    verifyingState.value = true
    errorState.value = null
    // callApi wraps the call as Ok, Err or Fail; the else branch below covers Fail.
    val outcome = callApi { shebaVerifyRequest(digits) }
    when {
        outcome is ApiOutcome.Ok -> {
            verifyingState.value = false
            // Both a match and a non-null verification id are required, and a failed check clears
            // any earlier id so a stale one cannot be submitted.
            if (outcome.data.matched && outcome.data.verificationId != null) {
                // This id becomes draft.shebaVerificationId only when Continue is pressed.
                verifiedState.value = outcome.data.verificationId
                // A missing owner name becomes an empty string, but the bank name may stay null.
                ownerNameState.value = outcome.data.ownerName ?: ""
                bankNameState.value = outcome.data.bankName
            } else {
                verifiedState.value = null
                // The server's message is preferred; the fixed text is used only when it sends
                // none.
                errorState.value = outcome.data.message ?: "این شبا به نام شما نیست — شبا باید به نام شخص متقاضی باشد"
            }
        }
        outcome is ApiOutcome.Err -> {
            verifyingState.value = false
            // Err carries a message from the server.
            errorState.value = outcome.message
        }
        else -> {
            verifyingState.value = false
            // Reached on Fail, when no answer came back.
            errorState.value = "ارتباط با سرور برقرار نشد — دوباره تلاش کنید"
        }
    }
}

/**
 * Used only on a continuing run, to fill the national code from the profile.
 */
private suspend fun fetchMe() = ServiceLocator.api.me()

/**
 * The body takes the draft fields by position; the second argument is always null and the last is
 * the constant "ANDROID_APP".
 */
private suspend fun submitMerchantRegister(draft: RegDraft, docs: List<RegisterDocBody>) = ServiceLocator.api.merchantRegister(MerchantRegisterBody(draft.storeName, null, draft.sheba, draft.ownerName, draft.ownerNc, draft.storePhone, draft.storeAddress, docs, draft.termsHash, draft.shebaVerificationId, "ANDROID_APP"))

/**
 * On success hands the reserved VIP card, which may be null, to onSubmitted; on any failure writes
 * errorState, waits, then calls onFailed.
 */
private suspend fun submitRegistration(draft: RegDraft, onSubmitted: (VanityCardData?) -> Unit, onFailed: () -> Unit, errorState: MutableState<String?>) {
    // Documents with no file are dropped, so this list may be empty.
    val docs = listOfNotNull(
        draft.docIdCard?.let { RegisterDocBody("کارت ملی یا شناسنامه", "national_id_card", it) },
        draft.docLicense?.let { RegisterDocBody("جواز کسب / جواز فعالیت", "business_license", it) },
        draft.docSelfie?.let { RegisterDocBody("سلفی با مدرک شناسایی", "selfie_with_id", it) }
    )
    // Sends only the documents collected above, in the order ID card, license, selfie.
    val res = callApi { submitMerchantRegister(draft, docs) }
    when {
        // A null reservedVipCard means no card was reserved, and the Submitted step then shows no
        // card.
        res is ApiOutcome.Ok -> onSubmitted(res.data.reservedVipCard)
        res is ApiOutcome.Err -> {
            // The caller's onFailed returns to Docs without go(), so this message stays set there
            // too.
            errorState.value = res.message
            // Keep the error visible for a moment before leaving the step
            delay(2600)
            onFailed()
        }
        else -> {
            // Reached when no server answer came back.
            errorState.value = "ارتباط با سرور برقرار نشد — دوباره تلاش کنید"
            delay(2600)
            // Same 2.6 s pause as the Err branch, then back to Docs.
            onFailed()
        }
    }
}

internal suspend fun fetchMerchantTerms() = ServiceLocator.api.merchantTerms()

/** کد ثبت‌نام را پیامک می‌کند؛ devOtp کدی است که سرور آزمایشی برمی‌گرداند. */
internal suspend fun sendRegOtp(sending: MutableState<Boolean>, error: MutableState<String?>, devOtp: MutableState<String>, phone: String, cooldownLeft: MutableState<Int>) {
    // The spinner is set and any old error cleared before the request.
    sending.value = true; error.value = null
    // On Ok a missing devOtp becomes empty, which hides the test hint, and a missing cooldown
    // defaults to 60 seconds.
    when (val r = callApi { ServiceLocator.api.otpSend(PhoneBody(phone)) }) {
        is ApiOutcome.Ok -> { sending.value = false; devOtp.value = r.data.devOtp ?: ""; cooldownLeft.value = r.data.cooldown ?: 60 }
        is ApiOutcome.Err -> { sending.value = false; error.value = r.message }
        is ApiOutcome.Fail -> { sending.value = false; error.value = "ارتباط با سرور برقرار نشد" }
    }
}

/** IR + ۲۴ رقم: چهار نویسهٔ اول به انتها می‌رود (I=18، R=27) و باقی‌ماندهٔ تقسیم بر ۹۷ باید ۱ باشد. */
private fun shebaChecksumOk(digits: String) = digits.length == 24 &&
    java.math.BigInteger(digits.drop(2) + "1827" + digits.take(2)).mod(java.math.BigInteger.valueOf(97)).toInt() == 1

/**
 * ثبت‌نام پذیرنده، مرحله‌به‌مرحله: شماره، پیامک، تاریخ تولد، تأیید هویت، کد ملی، رمز (حساب ساخته و
 * وارد می‌شود)، قوانین، فروشگاه، شبا، مدارک، ارسال. [continuing]: حسابی که وارد شده و ثبت‌نامش
 * نیمه‌کاره مانده («ادامه ثبت‌نام») از قوانین شروع می‌کند. [onDone] پس از صفحهٔ «ثبت شد»،
 * [onBack] با دکمهٔ بازگشت.
 */
@Composable
fun MerchantRegisterFlow(onDone: () -> Unit, onBack: () -> Unit, continuing: Boolean = false) {
    // A continuing account starts at Terms with no identity names, so later steps carry null and
    // name fallbacks end empty.
    var step by remember { mutableStateOf<MRegStep>(if (continuing) MRegStep.Terms(null) else MRegStep.Phone) }
    // One draft for the whole flow, filled in place step by step and read only at submission.
    val draft = remember { RegDraft() }
    // Set when the birth-date check succeeds; later used for the welcome line and when returning
    // to Docs after a failed submit.
    var identity by remember { mutableStateOf<IdentityNames?>(null) }
    var vipCard by remember { mutableStateOf<VanityCardData?>(null) }
    var bioDialog by remember { mutableStateOf(false) }
    // Holds the document type being photographed; non-null opens the capture overlay drawn after
    // the column.
    val capturingType = remember { mutableStateOf<String?>(null) }
    // loading and error are MutableState objects, not delegates, so they can be handed to the
    // suspend helpers above.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Resets the shared flags, so a step never opens with the previous step's error or spinner.
    fun go(next: MRegStep) { error.value = null; loading.value = false; step = next }

    // کد ملی حسابی که ادامه می‌دهد از پروفایلش خوانده می‌شود.
    LaunchedEffect(continuing) {
        // A failed profile call leaves ownerNc unchanged.
        if (continuing) (callApi { fetchMe() } as? ApiOutcome.Ok)?.data?.user?.nationalCode?.let { draft.ownerNc = it }
    }
    // Back leaves the whole flow through onBack, not one step; it is ignored while the request is
    // being sent.
    BackHandler(enabled = step != MRegStep.Submitting) { onBack() }

    // The Box stacks the steps under the capture overlay. A selfie_with_id type opens SELFIE mode.
    // A capture is stored into the draft field matching its type, any type other than the first
    // two counting as the selfie, and then capturingType is cleared.
    Box(Modifier.fillMaxSize()) {
        // imePadding and scrolling keep the active field reachable above the keyboard.
        Column(
            Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No back button while sending or after success; a 48 dp spacer keeps the title at the
            // same height.
            if (step != MRegStep.Submitting && step != MRegStep.Submitted) {
                TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) { Text("بازگشت") }
            } else Spacer(Modifier.height(48.dp))
            // s snapshots step, so each branch can smart-cast it and read its fields.
            when (val s = step) {
                MRegStep.Phone -> {
                    // Remembered inside the branch, so coming back to Phone starts with an empty
                    // field.
                    var phone by remember { mutableStateOf("") }
                    RegTitle("ثبت‌نام پذیرنده", "شمارهٔ همراهی را که به نام خودتان است وارد کنید")
                    // Left-to-right layout keeps the digits in reading order inside the
                    // right-to-left screen.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), enabled = !loading.value, singleLine = true,
                            label = { Text("شمارهٔ همراه") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    }
                    RegActions(error.value) {
                        BrandButton("ادامه", {
                            // After Fmt.en, non-digits are dropped: "0912 345 6789" becomes
                            // "09123456789" (11 digits, passes), while "+989123456789" leaves 12
                            // digits and fails.
                            val p = Fmt.en(phone).filter { it.isDigit() }
                            if (p.length != 11 || !p.startsWith("09")) error.value = "شمارهٔ موبایل معتبر نیست"
                            else scope.launch { checkPhoneExists(p, { go(MRegStep.Otp(it)) }, loading, error) }
                        }, Modifier.fillMaxWidth(), loading = loading.value)
                    }
                }
                is MRegStep.Otp -> {
                    val sending = remember { mutableStateOf(false) }
                    val devOtp = remember { mutableStateOf("") }
                    // Seconds left before a resend is allowed; sendRegOtp sets it from the server.
                    val cooldown = remember { mutableStateOf(0) }
                    var code by remember { mutableStateOf("") }
                    // Keyed on s, so a code is sent once when this step opens, and again only for
                    // a different step value.
                    LaunchedEffect(s) { sendRegOtp(sending, error, devOtp, s.phone, cooldown) }
                    // Each change of cooldown restarts this effect, which waits a second and
                    // decrements, so 60 counts down to 0 in about a minute and then stops.
                    LaunchedEffect(cooldown.value) { if (cooldown.value > 0) { delay(1000); cooldown.value -= 1 } }
                    RegTitle("کد تأیید", "کد ۶ رقمی پیامک‌شده به ${Fmt.phonePretty(s.phone)} را وارد کنید")
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        // Kept to at most 6 digits, matching the length the Confirm button
                        // requires.
                        OutlinedTextField(code, { code = Fmt.en(it).filter { c -> c.isDigit() }.take(6) }, Modifier.fillMaxWidth(),
                            enabled = !loading.value, singleLine = true, label = { Text("کد تأیید") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    }
                    // Shown only when the server returned a code.
                    if (devOtp.value.isNotEmpty()) Text("محیط تست — کد: ${Fmt.fa(devOtp.value)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    // Resend waits for the cooldown to reach 0 and for no send to be running.
                    TextButton(onClick = { scope.launch { resendOtp(sending, error, devOtp, s.phone, cooldown) } }, enabled = cooldown.value == 0 && !sending.value) {
                        Text(if (cooldown.value > 0) "ارسال دوباره تا ${Fmt.fa(cooldown.value)} ثانیه" else "ارسال دوباره کد", fontSize = 12.sp)
                    }
                    RegActions(error.value) {
                        BrandButton("تأیید کد", {
                            scope.launch {
                                loading.value = true; error.value = null
                                // Ok moves on with the server's tempToken; Err clears the code for
                                // retyping, while Fail keeps it for a retry.
                                when (val r = callApi { requestOtpVerify(s.phone, code) }) {
                                    is ApiOutcome.Ok -> go(MRegStep.BirthDate(s.phone, r.data.tempToken))
                                    is ApiOutcome.Err -> { loading.value = false; error.value = r.message; code = "" }
                                    is ApiOutcome.Fail -> { loading.value = false; error.value = "ارتباط با سرور برقرار نشد" }
                                }
                            }
                        }, Modifier.fillMaxWidth(), enabled = code.length == 6, loading = loading.value)
                    }
                }
                is MRegStep.BirthDate -> {
                    var bd by remember { mutableStateOf("") }
                    RegTitle("استعلام هویت", "تاریخ تولد شما با اطلاعات ثبت‌احوال سنجیده می‌شود")
                    OutlinedTextField(bd, { bd = it }, Modifier.fillMaxWidth(), enabled = !loading.value, singleLine = true,
                        label = { Text("تاریخ تولد (مثلاً ۱۳۶۸/۰۲/۳۰)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    RegActions(error.value) {
                        BrandButton("استعلام", {
                            scope.launch {
                                // On success the helper hands a new token and the registry names,
                                // which replace the OTP token in the next step; its other callback
                                // restarts at Phone.
                                regBirthDateStepVerify(s.phone, Fmt.en(bd), s.tempToken, loading, error, ctx,
                                    { t, names -> identity = names; go(MRegStep.IdentityConfirm(s.phone, t, names)) }, { go(MRegStep.Phone) })
                            }
                        }, Modifier.fillMaxWidth(), enabled = bd.isNotBlank(), loading = loading.value)
                    }
                }
                is MRegStep.IdentityConfirm -> {
                    RegTitle("این شما هستید؟", "اطلاعات ثبت‌احوال این شماره")
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(0.4f)) {
                        Column(Modifier.padding(14.dp)) {
                            Text("${s.identity.firstName} ${s.identity.lastName}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            // The father's name line appears only when the registry returned one.
                            s.identity.fatherName?.let { Text("نام پدر: $it", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        }
                    }
                    RegActions(null) {
                        // Carries the same phone and token forward.
                        BrandButton("بله، ادامه", { go(MRegStep.Nc(s.phone, s.tempToken)) }, Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        // A wrong person restarts the flow at the phone step.
                        BrandButton("نه، شمارهٔ دیگری", { go(MRegStep.Phone) }, Modifier.fillMaxWidth(), outline = true)
                    }
                }
                is MRegStep.Nc -> {
                    // A MutableState, because verifyNationalId receives it as well.
                    val nc = remember { mutableStateOf("") }
                    RegTitle("کد ملی", "کد ملی ۱۰ رقمی خود را وارد کنید")
                    // Only digits, capped at 10, the length the button requires.
                    OutlinedTextField(nc.value, { nc.value = Fmt.en(it).filter { c -> c.isDigit() }.take(10) }, Modifier.fillMaxWidth(),
                        enabled = !loading.value, singleLine = true, label = { Text("کد ملی") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    RegActions(error.value) {
                        BrandButton("تأیید کد ملی", {
                            scope.launch {
                                verifyNationalId({ t ->
                                    draft.ownerNc = nc.value
                                    // The welcome title needs identity; without it SetPin falls
                                    // back to its default title.
                                    go(MRegStep.SetPin(s.phone, t, identity?.let { "${it.firstName} عزیز، خوش آمدید" }, identity))
                                }, ctx, { go(MRegStep.Phone) }, loading, error, s.phone, s.tempToken, nc)
                            }
                        }, Modifier.fillMaxWidth(), enabled = nc.value.length == 10, loading = loading.value)
                    }
                }
                is MRegStep.SetPin -> {
                    // Local to this step; the NumPad builds it one digit at a time.
                    var pin by remember { mutableStateOf("") }
                    // رمز ۴ رقمی کامل که شد فرستاده می‌شود؛ حساب ساخته و همین‌جا وارد می‌شود.
                    LaunchedEffect(pin) {
                        // The effect restarts on every digit, but only a full 4-digit pin is sent.
                        if (pin.length != 4) return@LaunchedEffect
                        loading.value = true; error.value = null
                        when (val r = callApi { pinSetRequest(s.phone, pin, s.tempToken) }) {
                            is ApiOutcome.Ok -> {
                                // Saving the tokens signs the new account in; later requests in
                                // the flow depend on it.
                                Session.saveTokens(r.data.accessToken, r.data.refreshToken)
                                Prefs.lastPhone = s.phone
                                loading.value = false
                                // The biometric offer appears only on devices with working weak
                                // biometrics and when it is not yet enabled; otherwise the flow
                                // goes straight to Terms.
                                if (BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS && !Prefs.biometric) bioDialog = true
                                else go(MRegStep.Terms(s.identity))
                            }
                            is ApiOutcome.Err -> { loading.value = false; error.value = r.message; pin = "" }
                            is ApiOutcome.Fail -> { loading.value = false; error.value = "ارتباط با سرور برقرار نشد"; pin = "" }
                        }
                    }
                    RegTitle(s.welcome ?: "رمز حساب", "یک رمز ۴ رقمی برای ورود به حساب کارنیلا انتخاب کنید")
                    PinDots(pin.length, 4, error.value != null)
                    RegActions(error.value) {
                        // -1 from the NumPad removes the last digit; other digits are added only
                        // up to 4.
                        NumPad(onDigit = { d -> if (d == -1) pin = pin.dropLast(1) else if (pin.length < 4) pin += d }, enabled = !loading.value)
                    }
                    // An empty dismiss handler means taps outside cannot close the dialog; the
                    // user has to pick one of its actions.
                    if (bioDialog) Dialog(onDismissRequest = {}) {
                        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.background) {
                            // The call returns composable content that the trailing () draws;
                            // declining records the phone in Prefs.suggestedBio before moving on.
                            RegBiometricEnrollDialogContent(
                                onEnable = {
                                    showBiometric(ctx) {
                                        // Runs only from showBiometric's success callback.
                                        Prefs.biometric = true; bioDialog = false
                                        Toast.makeText(ctx, "ورود سریع فعال شد", Toast.LENGTH_SHORT).show()
                                        go(MRegStep.Terms(s.identity))
                                    }
                                },
                                onDismiss = { Prefs.suggestedBio = s.phone; bioDialog = false; go(MRegStep.Terms(s.identity)) },
                            )()
                        }
                    }
                }
                is MRegStep.Terms -> {
                    val terms = remember { mutableStateOf(MerchantTermsData()) }
                    val loadError = remember { mutableStateOf("") }
                    var accepted by remember { mutableStateOf(false) }
                    // Keyed on the step, so the terms load once when Terms opens.
                    LaunchedEffect(s) { loadRegTerms(terms, loadError) }
                    RegTitle("قوانین پذیرندگی", "نسخهٔ ${Fmt.fa(terms.value.version)}")
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(0.4f)) {
                        // A spinner while no hash has arrived and no error is recorded; after a
                        // load error the content area is drawn instead.
                        if (terms.value.hash.isEmpty() && loadError.value.isEmpty()) LoadingBox()
                        else Text(terms.value.content, Modifier.padding(14.dp), fontSize = 12.5.sp, lineHeight = 20.sp)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Checkbox(accepted, { accepted = it })
                        Text("قوانین را خواندم و می‌پذیرم", fontSize = 13.sp)
                    }
                    // An empty loadError is passed as null so no banner shows.
                    RegActions(loadError.value.ifEmpty { null }) {
                        if (loadError.value.isNotEmpty()) {
                            // Clearing loadError first brings the spinner back during the retry.
                            BrandButton("تلاش مجدد", { loadError.value = ""; scope.launch { loadRegTerms(terms, loadError) } }, Modifier.fillMaxWidth(), outline = true)
                            Spacer(Modifier.height(8.dp))
                        }
                        // Stores the hash of the terms that were shown. The button needs the
                        // checkbox and a loaded hash, so terms cannot be accepted before they
                        // arrive.
                        BrandButton("پذیرش و ادامه", { draft.termsHash = terms.value.hash; go(MRegStep.StoreBasics(s.identity)) },
                            Modifier.fillMaxWidth(), enabled = accepted && terms.value.hash.isNotEmpty())
                    }
                }
                is MRegStep.StoreBasics -> {
                    // Seeded from the draft, which holds its defaults on first arrival.
                    var name by remember { mutableStateOf(draft.storeName) }
                    var phone by remember { mutableStateOf(draft.storePhone ?: "") }
                    var address by remember { mutableStateOf(draft.storeAddress ?: "") }
                    RegTitle("اطلاعات فروشگاه", "نامی که مشتری‌ها هنگام پرداخت می‌بینند")
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("نام فروشگاه") })
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("تلفن فروشگاه (اختیاری)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("نشانی فروشگاه (اختیاری)") })
                    RegActions(null) {
                        BrandButton("ادامه", {
                            draft.storeName = name.trim()
                            // Blank optional fields are stored as null rather than empty text.
                            draft.storePhone = Fmt.en(phone).trim().ifEmpty { null }
                            draft.storeAddress = address.trim().ifEmpty { null }
                            go(MRegStep.Sheba(s.identity))
                        }, Modifier.fillMaxWidth(), enabled = name.trim().length >= 2)
                    }
                }
                is MRegStep.Sheba -> {
                    // sheba holds only the digits after IR; IR is added back when the draft is
                    // filled.
                    val sheba = remember { mutableStateOf("") }
                    val verifying = remember { mutableStateOf(false) }
                    val verified = remember { mutableStateOf<String?>(null) }
                    val ownerName = remember { mutableStateOf("") }
                    val bankName = remember { mutableStateOf<String?>(null) }
                    // The cursor starts at the end of the current text.
                    val fieldValue = remember { mutableStateOf(TextFieldValue(sheba.value, TextRange(sheba.value.length))) }
                    val digits = sheba.value
                    // Recomputed on each recomposition: the 22 digits after the check digits, then
                    // 1827, then the two check digits, make a 28-digit number that must leave
                    // remainder 1 mod 97.
                    val checksumOk = shebaChecksumOk(digits)
                    RegTitle("شمارهٔ شبا", "تسویه فقط به شبای به نام خودتان انجام می‌شود")
                    ShebaField(digits, checksumOk, fieldValue, verifying, sheba, verified, ownerName, bankName)
                    // Appears once a verification id is stored.
                    verified.value?.let {
                        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = ixlezaSuccess.copy(0.07f),
                            border = BorderStroke(1.dp, ixlezaSuccess.copy(0.35f))) {
                            // The bank name is appended after a dash only when known.
                            Text("✓ به نام ${ownerName.value}" + (bankName.value?.let { b -> " — $b" } ?: ""), Modifier.padding(12.dp),
                                color = ixlezaSuccess, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    RegActions(error.value) {
                        val id = verified.value
                        // Before verification only the inquiry button shows, enabled once the
                        // checksum passes; after it, Continue.
                        if (id == null) BrandButton("استعلام مالکیت شبا", {
                            scope.launch { verifyShebaStep(digits, verifying, error, verified, ownerName, bankName) }
                        }, Modifier.fillMaxWidth(), enabled = checksumOk, loading = verifying.value)
                        else BrandButton("ادامه", {
                            // The verification id goes into the draft together with the
                            // IR-prefixed number.
                            draft.sheba = "IR$digits"; draft.shebaVerificationId = id
                            // A blank owner name from the inquiry falls back to the registry name;
                            // on a continuing run, with no identity, it is left empty.
                            draft.ownerName = ownerName.value.ifBlank { s.identity?.let { "${it.firstName} ${it.lastName}" } ?: "" }
                            go(MRegStep.Docs(s.identity))
                        }, Modifier.fillMaxWidth())
                    }
                }
                is MRegStep.Docs -> {
                    // Keys are the document type codes; a null URL marks a photo not yet taken.
                    val docs = mapOf("national_id_card" to draft.docIdCard, "business_license" to draft.docLicense, "selfie_with_id" to draft.docSelfie)
                    // capturingType is read here so that a finished capture redraws the rows.
                    capturingType.value
                    RegTitle("مدارک", "از هر مدرک یک عکس خوانا بگیرید")
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(0.4f)) {
                        // Each row gets whether its photo exists, its type key and the shared
                        // capturingType state.
                        Column { docs.forEach { (type, url) -> DocumentRow(url != null, type, capturingType) } }
                    }
                    RegActions(error.value) {
                        // Moves on with whichever photos exist; missing ones are simply left out
                        // of the request.
                        BrandButton("ثبت نهایی درخواست", { go(MRegStep.Submitting) }, Modifier.fillMaxWidth())
                    }
                }
                MRegStep.Submitting -> {
                    LaunchedEffect(Unit) {
                        // Runs once on entering this step. On failure step is set directly, not
                        // through go(), so the error stays and shows on the Docs step.
                        submitRegistration(draft, { vipCard = it; go(MRegStep.Submitted) }, { step = MRegStep.Docs(identity) }, error)
                    }
                    LoadingBox(text = "در حال ارسال درخواست…")
                    // Shows the failure for the 2.6 s before the flow returns to Docs.
                    ErrorBanner(error.value)
                }
                MRegStep.Submitted -> {
                    val sealScale = remember { Animatable(0f) }
                    val cardRise = remember { Animatable(0f) }
                    // The seal runs in a child coroutine so the two animations play at the same
                    // time.
                    LaunchedEffect(Unit) { launch { animateSealScale(sealScale) }; animateCardRise(cardRise) }
                    Surface(Modifier.scale(sealScale.value), shape = CircleShape, color = ixlezaSuccess) {
                        Icon(Icons.Filled.Check, null, Modifier.padding(18.dp).size(44.dp), tint = Color.White)
                    }
                    RegTitle("درخواست شما ثبت شد", "کارشناس پذیرنده و سپس مدیر پذیرندگان درخواست را بررسی می‌کنند؛ نتیجه را در برنامه می‌بینید.")
                    // Drawn only when the server reserved a card. It rises from 40 dp below as
                    // cardRise goes 0 to 1: at 0.5 it sits 20 dp low at half opacity.
                    vipCard?.let { card ->
                        Box(Modifier.fillMaxWidth().offset(y = (40 * (1f - cardRise.value)).dp).alpha(cardRise.value)
                            .ixlezaGradient().padding(18.dp)) {
                            Column {
                                Text("کارت VIP رزروشدهٔ شما", color = Color.White.copy(0.85f), fontSize = 12.sp)
                                Spacer(Modifier.height(10.dp))
                                Text(Fmt.fa(card.formatted), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // onDone is the only way out of the success screen apart from system back.
                    RegActions(null) { BrandButton("مشاهدهٔ وضعیت درخواست", onDone, Modifier.fillMaxWidth()) }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
        // تمام‌صفحهٔ دوربین روی مرحلهٔ مدارک
        capturingType.value?.let { type ->
            DocCaptureScreen(
                mode = if (type == "selfie_with_id") DocCaptureMode.SELFIE else DocCaptureMode.DOCUMENT,
                label = DOC_LABELS[type] ?: "مدرک",
                hint = DOC_HINTS[type] ?: "",
                onCaptured = { url ->
                    when (type) {
                        "national_id_card" -> draft.docIdCard = url
                        "business_license" -> draft.docLicense = url
                        else -> draft.docSelfie = url
                    }
                    capturingType.value = null
                },
                onClose = { capturingType.value = null },
            )
        }
    }
}

/**
 * A title block with fixed 12, 4 and 20 dp spacing, used at the top of every step.
 */
@Composable
private fun RegTitle(title: String, subtitle: String) {
    Spacer(Modifier.height(12.dp))
    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(4.dp))
    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp, lineHeight = 19.sp, textAlign = TextAlign.Center)
    Spacer(Modifier.height(20.dp))
}

/** خطای مرحله و دکمه‌های زیر آن. */
@Composable
private fun RegActions(error: String?, buttons: @Composable () -> Unit) {
    // Every step's error banner sits between two 14 dp gaps, above its buttons.
    Spacer(Modifier.height(14.dp))
    ErrorBanner(error)
    Spacer(Modifier.height(14.dp))
    buttons()
}
