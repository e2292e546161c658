/*
 * Runs the merchant unlock flow: a four-digit PIN keypad, an optional biometric prompt, and a
 * second step that collects an SMS code when the server asks to confirm a new device. LockScreen
 * keeps all UI state in remembered variables and passes setter lambdas to the private helpers,
 * which launch coroutines on the screen's scope, call the API through callApi and write results
 * back through those setters. Input drives the requests: a full PIN runs tryPin, a
 * DEVICE_OTP_REQUIRED error hands off to startDeviceGate, and a full code runs submitDeviceCode.
 * Server successes end in saveTokensAndUnlock, while a biometric success calls onUnlock directly
 * without touching tokens.
 */
package ir.ixleza.merchant.ui.screens

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.LoginData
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Unlock screen: merchant PIN (4 digits) or biometrics. A new device additionally
 *  confirms an SMS code before the session is restored. */
@Composable
fun LockScreen(onUnlock: () -> Unit) {
  val ctx = LocalContext.current
  // Null when the hosting context is not a FragmentActivity; showBiometric then returns without
  // prompting.
  val activity = ctx as? FragmentActivity
  // Entered PIN digits, capped at four by onKey; the first LaunchedEffect is keyed on its length,
  // so clearing it after a failure is what lets the next four digits retry.
  var pin by remember { mutableStateOf("") }
  var loading by remember { mutableStateOf(false) }
  // Banner text; while non-null the dots are also drawn in their error state.
  var error by remember { mutableStateOf<String?>(null) }
  // Non-null while the new-device verification step collects the SMS code instead of the PIN.
  var deviceGate by remember { mutableStateOf<String?>(null) }
  // Digits of the SMS code, used only while deviceGate is non-null and capped at six by onKey.
  var deviceCode by remember { mutableStateOf("") }
  // Code returned by the server as devOtp; when set, its length also decides how many digits
  // trigger the device-code submit, otherwise six.
  var devHint by remember { mutableStateOf<String?>(null) }
  // The PinErrorDialog is shown while this is non-null.
  var pinDialogMsg by remember { mutableStateOf<String?>(null) }
  // True only after an AUTH_PIN_LOCKED error; handed to the dialog together with the message.
  var pinDialogLocked by remember { mutableStateOf(false) }
  // Scope tied to this composition; the helpers launch their API calls on it, so pending requests
  // are cancelled if the screen leaves composition.
  val scope = rememberCoroutineScope()
  // Computed once per composition of the screen: needs both the Prefs.biometric setting and
  // BIOMETRIC_WEAK availability reported as BIOMETRIC_SUCCESS; otherwise there is no automatic
  // prompt and no fingerprint button.
  val canBio = remember { val manager = BiometricManager.from(ctx); Prefs.biometric && manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS }

  // Auto-verify the PIN (merchant PIN login) as soon as the 4th digit is entered.
  LaunchedEffect(pin.length) { if (pin.length == 4 && !loading && deviceGate == null) tryPin(onUnlock, scope, { loading = it }, { error = it }, { pin = it }, { deviceGate = it }, { devHint = it }, { deviceCode = it }, { pinDialogLocked = it }, { pinDialogMsg = it }, pin) }
  // Auto-verify the device code once full (length of the dev hint, 6 otherwise).
  LaunchedEffect(deviceCode.length, devHint) { val n = devHint?.length ?: 6; if (deviceGate != null && deviceCode.length == n && !loading) submitDeviceCode(scope, onUnlock, { loading = it }, { error = it }, pin, { pin = it }, deviceCode, { deviceCode = it }, { deviceGate = it }, { devHint = it }) }
  // Auto-fire the biometric prompt once on entry.
  LaunchedEffect(Unit) { if (canBio) showBiometric(activity, onUnlock) }

  Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    Spacer(Modifier.height(56.dp)); MerchantLogo(88.dp); Spacer(Modifier.height(12.dp)); Text("\u067e\u0630\u06cc\u0631\u0646\u062f\u0647 \u06a9\u06cc\u0641 \u067e\u0648\u0644 \u0627\u0644\u06a9\u062a\u0631\u0648\u0646\u06cc\u06a9\u06cc \u06a9\u0627\u0631\u0646\u06cc\u0644\u0627", color = MaterialTheme.colorScheme.primary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold); Spacer(Modifier.height(2.dp)); Text("\u0635\u0646\u062f\u0648\u0642 \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0642\u0641\u0644 \u0627\u0633\u062a", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    Spacer(Modifier.height(14.dp))
    // The heading and the whole layout below switch modes on deviceGate: non-null means the
    // SMS-code step, null means PIN entry.
    if (deviceGate != null) {
      Text("\u062a\u0623\u06cc\u06cc\u062f \u062f\u0633\u062a\u06af\u0627\u0647 \u062c\u062f\u06cc\u062f", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    } else {
      Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Lock, null, Modifier.size(15.dp), MaterialTheme.colorScheme.onSurfaceVariant); Spacer(Modifier.width(5.dp)); Text("\u0631\u0645\u0632 \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0646\u06cc\u0644\u0627 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
    }
    Spacer(Modifier.height(18.dp))
    if (deviceGate != null) {
      // New phone → prompt for the SMS code.
      Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = .35f)) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), horizontalAlignment = Alignment.Start) {
          // Shows the server message held in deviceGate, or the fixed fallback the helpers store
          // when the server sends none.
          Text(deviceGate ?: "", color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Medium)
          Spacer(Modifier.height(4.dp))
          Text("\u0648\u0631\u0648\u062f \u0627\u0632 \u062f\u0633\u062a\u06af\u0627\u0647 \u062c\u062f\u06cc\u062f \u0646\u06cc\u0627\u0632\u0645\u0646\u062f \u062a\u0623\u06cc\u06cc\u062f \u067e\u06cc\u0627\u0645\u06a9\u06cc \u0627\u0633\u062a \u2014 \u06a9\u062f \u06f6 \u0631\u0642\u0645\u06cc \u0627\u0631\u0633\u0627\u0644\u200c\u0634\u062f\u0647 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 17.sp)
        }
      }
      Spacer(Modifier.height(14.dp))
      // Always six dots, matching the six-digit cap on the device code in onKey.
      PinDots(deviceCode.length, 6, error != null)
    } else {
      PinDots(count = pin.length, error = error != null)
    }
    Spacer(Modifier.height(14.dp))
    // Spinner label follows the current mode; it shows for as long as a helper's request is in
    // flight.
    if (loading) { Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(16.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp); Spacer(Modifier.size(8.dp)); Text(if (deviceGate != null) "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u06a9\u062f\u2026" else "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0631\u0645\u0632\u2026", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }; Spacer(Modifier.height(10.dp)) }
    ErrorBanner(error)
    // Test environment: show the code returned by the server as devOtp.
    if (deviceGate != null && devHint != null) { Spacer(Modifier.height(6.dp)); Text("\u0645\u062d\u06cc\u0637 \u062a\u0633\u062a \u2014 \u06a9\u062f: ${Fmt.fa(devHint!!)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp) }
    Spacer(Modifier.height(24.dp))

    // Dims the keypad while loading; NumPad is also disabled, so digits cannot change pin or
    // deviceCode during a request.
    val modifier = Modifier.alpha(if (loading) 0.45f else 1f)
    // Key -1 deletes the last character of whichever field is active; any other key appends a
    // digit, and presses past the cap of six for the code or four for the PIN are dropped.
    val onKey: (Int) -> Unit = { key ->
      if (key == -1) {
        if (deviceGate != null) { if (deviceCode.isNotEmpty()) deviceCode = deviceCode.dropLast(1) } else if (pin.isNotEmpty()) pin = pin.dropLast(1)
      } else if (deviceGate != null) {
        // Reaching the required length here triggers the device-code LaunchedEffect, e.g. with
        // devHint null the sixth digit submits.
        if (deviceCode.length < 6) deviceCode += key.toString()
      } else {
        // The fourth digit makes pin.length 4, which runs tryPin through the first LaunchedEffect
        // unless a request is loading or the device step is active.
        if (pin.length < 4) pin += key.toString()
      }
    }
    // Footer: "cancel" exits the new-phone gate; otherwise biometric fallback.
    val footer: @Composable (() -> Unit)? = if (deviceGate != null) {
      { TextButton(onClick = { if (!loading) { deviceGate = null; devHint = null; deviceCode = ""; pin = ""; error = null } }) { Text("\u0627\u0646\u0635\u0631\u0627\u0641") } }
    } else if (canBio) {
      { BrandButton("\u0648\u0631\u0648\u062f \u0628\u0627 \u0627\u062b\u0631 \u0627\u0646\u06af\u0634\u062a", { if (!loading) showBiometric(activity, onUnlock) }, modifier = Modifier.fillMaxWidth(), enabled = !loading, outline = true, icon = Icons.Filled.Fingerprint) }
    } else null
    Box(modifier) {
      NumPad(onDigit = onKey, enabled = !loading, footerStart = footer)
    }
    // Shows the stored phone that every request on this screen is sent for; empty when none is
    // stored.
    Spacer(Modifier.height(8.dp)); Text(Prefs.lastPhone.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Medium)
  }

  // Dismissing clears both the dialog message and the banner error; the PIN has already been reset
  // by tryPin.
  pinDialogMsg?.let { PinErrorDialog(it, pinDialogLocked) { pinDialogMsg = null; error = null } }
}

/** Show the system biometric prompt; unlocks on success. */
private fun showBiometric(activity: FragmentActivity?, onUnlock: () -> Unit) {
  // A missing activity, or any exception while building or showing the prompt, ends silently and
  // leaves PIN entry as the way in.
  val act = activity ?: return
  try {
    val executor = ContextCompat.getMainExecutor(act)
    // Only success is handled; errors, cancellation and the negative button fall to the callback's
    // empty default methods, so the keypad stays usable afterwards.
    val prompt = BiometricPrompt(act, executor, object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { onUnlock() }
    })
    // The library requires negative button text when device credential is not an allowed
    // authenticator, so build() would fail without it.
    val info = BiometricPrompt.PromptInfo.Builder()
      .setTitle("\u0648\u0631\u0648\u062f \u0633\u0631\u06cc\u0639 \u067e\u0630\u06cc\u0631\u0646\u062f\u0647 \u06a9\u06cc\u0641 \u067e\u0648\u0644 \u0627\u0644\u06a9\u062a\u0631\u0648\u0646\u06cc\u06a9\u06cc \u06a9\u0627\u0631\u0646\u06cc\u0644\u0627")
      .setSubtitle("\u0628\u0631\u0627\u06cc \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0635\u0646\u062f\u0648\u0642 \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0647\u0648\u06cc\u062a \u062e\u0648\u062f \u0631\u0627 \u062a\u0623\u06cc\u06cc\u062f \u06a9\u0646\u06cc\u062f")
      .setNegativeButtonText("\u0648\u0631\u0648\u062f \u0628\u0627 \u0631\u0645\u0632")
      .build()
    prompt.authenticate(info)
  } catch (_: Exception) { /* ignore */ }
}

/** Store the returned session tokens, then open the shop. */
internal fun saveTokensAndUnlock(onUnlock: () -> Unit, setLoading: (Boolean) -> Unit, d: LoginData) {
  // With a refresh token both tokens go to Session.saveTokens; with only an access token it goes
  // to saveAccess; if both are blank nothing is stored, yet onUnlock still runs.
  if (d.refreshToken.isNotBlank()) Session.saveTokens(d.accessToken, d.refreshToken)
  else if (d.accessToken.isNotBlank()) Session.saveAccess(d.accessToken)
  // Loading is cleared before control passes to onUnlock.
  setLoading(false); onUnlock()
}

/** The server wants this new device confirmed: request the SMS code and switch to the code step. */
private fun startDeviceGate(scope: CoroutineScope, onUnlock: () -> Unit, setLoading: (Boolean) -> Unit, setError: (String?) -> Unit, setPin: (String) -> Unit, setDeviceGate: (String) -> Unit, setDevHint: (String?) -> Unit, setDeviceCode: (String) -> Unit, pin: String) {
  // Without a stored phone no request can be made, so loading is cleared and the PIN reset to make
  // the keypad usable again.
  val phone = Prefs.lastPhone ?: return run { setLoading(false); setPin("") }
  // Starts a new coroutine even when called from inside tryPin's coroutine; loading stays true
  // across that handoff because tryPin does not clear it on this path.
  scope.launch {
    setLoading(true); setError(null)
    // An Ok with deviceVerificationRequired true switches to the code step with the server message
    // or a fixed fallback, the devOtp hint and an empty code; a null or false flag means the
    // response carries tokens and unlocks. Err and Fail both return to a fresh PIN.
    when (val out = callApi { deviceGatePinVerify(phone, mutableStateOf(pin)) }) {
      is ApiOutcome.Ok -> if (out.data.deviceVerificationRequired == true) {
        setLoading(false); setDeviceGate(out.data.message ?: "\u06a9\u062f \u062a\u0623\u06cc\u06cc\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0634\u0645\u0627 \u067e\u06cc\u0627\u0645\u06a9 \u0634\u062f"); setDevHint(out.data.devOtp); setDeviceCode("")
      } else saveTokensAndUnlock(onUnlock, setLoading, out.data)
      is ApiOutcome.Err -> { setLoading(false); setError(out.message); setPin("") }
      is ApiOutcome.Fail -> { setLoading(false); setError("\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f"); setPin("") }
    }
  }
}
/** Send the SMS code for the new device together with the PIN; unlocks on success. */
private fun submitDeviceCode(
  scope: CoroutineScope,
  onUnlock: () -> Unit,
  setLoading: (Boolean) -> Unit,
  setError: (String?) -> Unit,
  pin: String,
  setPin: (String) -> Unit,
  deviceCode: String,
  setDeviceCode: (String) -> Unit,
  setDeviceGate: (String?) -> Unit,
  setDevHint: (String?) -> Unit,
) {
  // Without a stored phone only the code is cleared and loading reset; the gate stays open.
  val phone = Prefs.lastPhone ?: return run { setLoading(false); setDeviceCode("") }
  scope.launch { setLoading(true); setError(null)
    // Sends the PIN kept from the first step together with the code. A repeated verification
    // demand restarts the code step. An error whose apiCode, or code when apiCode is null, is
    // DEVICE_OTP_INVALID keeps the gate and clears only the code; any other error drops back to
    // PIN entry with everything reset. Fail keeps the entered code, so its length does not change
    // and the auto-submit effect does not fire again until the user edits it.
    when (val out = callApi { submitDeviceCodePinVerify(phone, mutableStateOf(pin), mutableStateOf(deviceCode)) }) {
      is ApiOutcome.Ok -> if (out.data.deviceVerificationRequired == true) { setLoading(false); setDeviceGate(out.data.message ?: "\u06a9\u062f \u062a\u0623\u06cc\u06cc\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0634\u0645\u0627 \u067e\u06cc\u0627\u0645\u06a9 \u0634\u062f"); setDevHint(out.data.devOtp); setDeviceCode("") } else saveTokensAndUnlock(onUnlock, setLoading, out.data)
      is ApiOutcome.Err -> { setLoading(false); if ((out.apiCode ?: out.code) == "DEVICE_OTP_INVALID") { setError(out.message); setDeviceCode("") } else { setError(out.message); setDeviceGate(null); setDevHint(null); setDeviceCode(""); setPin("") } }
      is ApiOutcome.Fail -> { setLoading(false); setError("\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f") }
    }
  }
}

/** Log in with the 4-digit PIN. DEVICE_OTP_REQUIRED sends a new device to the
 *  SMS code step instead of showing a PIN error. */
private fun tryPin(onUnlock: () -> Unit, scope: CoroutineScope, setLoading: (Boolean) -> Unit, setError: (String?) -> Unit, setPin: (String) -> Unit, setDeviceGate: (String) -> Unit, setDevHint: (String?) -> Unit, setCode: (String) -> Unit, setPinDialogLocked: (Boolean) -> Unit, setPinDialogMsg: (String?) -> Unit, p: String) {
  // Without a stored phone the PIN is just cleared; no request is made and loading is not touched.
  val phone = Prefs.lastPhone ?: return setPin("")
  // Example: with a stored phone and an Err whose apiCode is AUTH_INVALID_PIN, loading becomes
  // false, the banner shows the message, pin becomes empty, pinDialogLocked becomes false and the
  // dialog opens with the same message.
  scope.launch {
    setLoading(true); setError(null)
    // An Ok here already holds the tokens, so it unlocks directly with no device step.
    when (val out = callApi { tryPinVerify(phone, p) }) {
      is ApiOutcome.Ok -> saveTokensAndUnlock(onUnlock, setLoading, out.data)
      is ApiOutcome.Err -> {
        // DEVICE_OTP_REQUIRED, matched on either apiCode or code, hands the same PIN to
        // startDeviceGate and leaves loading true. Other errors reset the PIN; AUTH_PIN_LOCKED
        // opens the dialog in locked mode, AUTH_INVALID_PIN opens it unlocked, and any other code
        // shows only the banner. pinDialogLocked is written on every such error, before deciding
        // whether the dialog opens.
        if (out.apiCode == "DEVICE_OTP_REQUIRED" || out.code == "DEVICE_OTP_REQUIRED") startDeviceGate(scope, onUnlock, setLoading, setError, setPin, setDeviceGate, setDevHint, setCode, p)
        else { setLoading(false); setError(out.message); setPin(""); val locked = out.apiCode == "AUTH_PIN_LOCKED"; setPinDialogLocked(locked); if (out.apiCode == "AUTH_INVALID_PIN" || locked) setPinDialogMsg(out.message) }
      }
      is ApiOutcome.Fail -> { setLoading(false); setError("\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f"); setPin("") }
    }
  }
}
