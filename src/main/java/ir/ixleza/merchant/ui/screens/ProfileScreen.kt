/*
 * Shows the merchant's profile as a column of cards and keeps the fingerprint and voice settings
 * in Prefs. Display values prefer the user record, then fall back to dashboard data, then to Prefs
 * or a dash. AppInfoContent receives the version, the update-check flag and gateRel. Whenever
 * gateRel holds a release, a full-screen update dialog shows it. The row helpers below are
 * internal so other screens can reuse them, and promptBiometric turns fingerprint login on only
 * after a successful system prompt.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.FragmentActivity
import ir.ixleza.merchant.data.AppReleaseData
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.MeUser
import ir.ixleza.merchant.data.Prefs
import ir.ixleza.merchant.data.WalletInfo
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.TtsSpeaker
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.MerchantLogo
import kotlinx.coroutines.launch

/** Profile: merchant info, fingerprint and voice switches, app version and update, statement, lock, logout. */
@Composable
fun ProfileScreen(
    dash: DashboardData?,
    wallet: WalletInfo?,
    me: MeUser?,
    onStatement: () -> Unit,
    onLock: () -> Unit,
    onLogout: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // A blank or missing phone on the user record falls back to the last phone saved in Prefs,
    // then to an empty string.
    val phone = me?.phone?.takeIf { it.isNotBlank() } ?: Prefs.lastPhone.orEmpty()
    // Unlike the pay screen, this checks only whether the device can run a weak biometric, not
    // whether the user enabled it. The result feeds the hint and the switch.
    val canBio = remember { BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS }
    // Both switches start from Prefs. The voice switch writes Prefs.voice on every toggle, and
    // promptBiometric sets Prefs.biometric to true on success.
    val bio = remember { mutableStateOf(Prefs.biometric) }
    val voice = remember { mutableStateOf(Prefs.voice) }
    // Guards the sample button: a tap while the sample is still speaking does nothing.
    val samplePlaying = remember { mutableStateOf(false) }
    // Package info is read once. A null version name shows as empty, and the long version code is
    // narrowed to Int.
    val info = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0) }
    val appVersion = remember { mutableStateOf(info.versionName.orEmpty()) }
    val appCode = remember { mutableStateOf(PackageInfoCompat.getLongVersionCode(info).toInt()) }
    val updateChecking = remember { mutableStateOf(false) }
    val gateRel = remember { mutableStateOf<AppReleaseData?>(null) }
    // Shared by the logout button's guard and its loading flag. It is also handed to
    // logoutAndClear together with onLogout.
    val loggingOut = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            MerchantLogo(56.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The store name prefers a non-blank name from the user record, then the
                // dashboard's name, then a dash.
                Text(
                    me?.merchant?.storeName?.takeIf { it.isNotBlank() } ?: dash?.merchant?.storeName ?: "—",
                    fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onSurface,
                )
                // Uses the wallet balance first and the dashboard total otherwise. Fmt.toman gets
                // null when neither is known.
                Text(
                    "موجودی: ${Fmt.toman(wallet?.balance ?: dash?.totalBalance)} تومان",
                    fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        ProfileCard { ProfileInfoRows(phone, clipboard, ctx, me, dash, me?.createdAt)() }

        Spacer(Modifier.height(12.dp))
        ProfileCard {
            settingRow(Icons.Filled.Fingerprint, "ورود با اثر انگشت", sub = { BioHintText(canBio)() }, trailing = { BioSwitch(canBio, ctx, bio) })
            CardDivider()
            settingRow(
                Icons.Filled.RecordVoiceOver, "اعلام صوتی واریز",
                sub = {
                    OutlinedButton(
                        onClick = {
                            if (!samplePlaying.value) {
                                samplePlaying.value = true
                                // Plays a fixed sample deposit announcement. The completion
                                // callback clears the guard so the next tap can play again.
                                TtsSpeaker.announce(ctx, 125_000, "deposit") { samplePlaying.value = false }
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                    ) { SamplePlayButtonContent(samplePlaying).run { invoke() } }
                },
                trailing = { Switch(checked = voice.value, onCheckedChange = { voice.value = it; Prefs.voice = it }) },
            )
        }

        Spacer(Modifier.height(12.dp))
        ProfileCard { AppInfoContent(appVersion, appCode, scope, ctx, updateChecking, gateRel)() }

        Spacer(Modifier.height(12.dp))
        ProfileCard {
            // The whole row is the tap target. trailing is empty, so no control sits at the row's
            // end.
            settingRow(Icons.Filled.Description, "صورت‌حساب مالی", sub = { Text("گزارش ۳۰ روز اخیر", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }, modifier = Modifier.clickable(onClick = onStatement), trailing = {})
            CardDivider()
            settingRow(Icons.Filled.Lock, "قفل برنامه", sub = { PhoneActiveText(phone)() }, modifier = Modifier.clickable(onClick = onLock), trailing = {})
        }

        Spacer(Modifier.height(16.dp))
        // Taps are ignored while loggingOut is true, and the same flag drives the button's loading
        // state.
        BrandButton(
            "خروج از حساب",
            { if (!loggingOut.value) scope.launch { logoutAndClear(ctx, onLogout, loggingOut) } },
            Modifier.fillMaxWidth(),
            loading = loggingOut.value,
            icon = Icons.AutoMirrored.Filled.Logout,
            outline = true,
        )
        Spacer(Modifier.height(24.dp))
    }

    // A newer release found by the check opens the update screen; back closes it.
    gateRel.value?.let { rel ->
        Dialog({ gateRel.value = null }, DialogProperties(usePlatformDefaultWidth = false)) {
            // The dialog sets usePlatformDefaultWidth to false, so this surface fills the window
            // rather than the platform's dialog width.
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { UpdateGateScreen(rel) }
        }
    }
}

@Composable
private fun ProfileCard(content: @Composable () -> Unit) {
    // Holds the rounded shape and inner padding shared by every card on this screen.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) { content() }
    }
}

/** One info row: icon, label and subtitle, then the value; [note] goes under the value. */
@Composable
internal fun InfoRow(
    icon: ImageVector,
    label: String,
    value: String,
    subtitle: String? = null,
    note: String? = null,
    copyValue: (() -> Unit)? = null,
    bigValue: Boolean = false,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    // The note is drawn under the value and the subtitle after it, whatever the parameter order.
    // The copy icon appears only when copyValue is given.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // bigValue raises the value from 13sp to 15sp.
            Text(value, fontSize = if (bigValue) 15.sp else 13.sp, fontWeight = FontWeight.Bold, color = valueColor)
            note?.let { Text(it, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            subtitle?.let { Text(it, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        if (copyValue != null) IconButton(onClick = copyValue) { Icon(Icons.Filled.ContentCopy, "کپی", Modifier.size(18.dp)) }
    }
}

@Composable
internal fun CardDivider() {
    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
}

/** A setting row: icon, title and [sub] below it, [trailing] at the end. */
@Composable
internal fun settingRow(
    icon: ImageVector,
    title: String,
    sub: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit,
) {
    // The caller's modifier comes before the padding, so a clickable modifier covers the padded
    // area of the row too.
    Row(modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            // A null sub leaves only the title in the column.
            sub?.invoke()
        }
        trailing()
    }
}

/** Subtitle of the update row. */
internal val updateRowSubtitle: @Composable () -> Unit = {
    Text("آخرین نسخه را از سرور بررسی کنید", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Label of the update button. */
internal val updateButtonLabel: @Composable RowScope.() -> Unit = { Text("بررسی") }

/** Confirms with the system biometric prompt before turning fingerprint login on. */
internal fun promptBiometric(ctx: Context, bio: MutableState<Boolean>) {
    // BiometricPrompt needs a FragmentActivity. Any other context returns without a prompt and
    // leaves the setting unchanged.
    val act = ctx as? FragmentActivity ?: return
    // Any exception while building or showing the prompt is swallowed, so fingerprint stays off.
    try {
        // Only success is handled: an error, failed match or cancel changes neither the switch nor
        // Prefs.
        BiometricPrompt(act, ContextCompat.getMainExecutor(act), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Screen state and the saved preference change together, so this switch and the
                // pay screen's fingerprint option agree.
                bio.value = true; Prefs.biometric = true
                Toast.makeText(ctx, "اثر انگشت فعال شد", Toast.LENGTH_SHORT).show()
            }
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("فعال‌سازی ورود با اثر انگشت")
                .setNegativeButtonText("انصراف").build()
        )
    } catch (_: Exception) { }
}
