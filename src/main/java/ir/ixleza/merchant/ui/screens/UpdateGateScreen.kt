/*
 * Shows a full-screen update prompt for one release and moves it through three views: an update
 * button, a download progress bar, and an install button. All state lives in remembered values
 * inside the composable. The update button starts a coroutine that calls
 * AppUpdate.downloadUpdateApk, and that call's progress callback and returned file write back into
 * this state. Recomposition then turns the new state into the next view. Failures from the
 * download or from launching the installer appear through ErrorBanner, and a permission hint with
 * a settings shortcut is added whenever AppUpdate.canInstallUpdates returns false.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.ixleza.merchant.data.AppReleaseData
import ir.ixleza.merchant.data.AppUpdate
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.ErrorBanner
import ir.ixleza.merchant.ui.components.rememberMerchantAppIconPainter

import java.io.File

import kotlinx.coroutines.launch

/**
 * Gate screen that asks the merchant to download and install the given release
 * before continuing to use the app.
 */
@Composable
fun UpdateGateScreen(rel: AppReleaseData) {
    // The context is needed both to read the install permission and to start the download or the
    // installer.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These values use plain remember rather than rememberSaveable, so they survive recomposition
    // but reset to idle if the screen leaves composition or the activity is recreated.
    var downloading by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf(0f) }
    var doneBytes by remember { mutableStateOf(0L) }
    var totalBytes by remember { mutableStateOf(0L) }
    // When this is non-null it takes priority over the downloading flag in the when below; nothing
    // in this screen sets it back to null.
    var stagedApk by remember { mutableStateOf<File?>(null) }
    // A null value means no banner; each new download attempt clears it back to null.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(56.dp))

        // Big app icon.
        Box(
            Modifier
                .size(116.dp)
                .background(MaterialTheme.colorScheme.surface, CircleShape)
                .padding(5.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = rememberMerchantAppIconPainter(92.dp),
                contentDescription = "آیکون پذیرنده کیف پول الکترونیکی کارنیلا",
                modifier = Modifier.size(92.dp),
            )
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "پذیرنده کیف پول الکترونیکی کارنیلا",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold,
        )

        Spacer(Modifier.height(8.dp))
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
        ) {
            // A blank versionFa, whether empty or only whitespace, falls back to the plain version
            // string, so the badge always shows some version.
            Text(
                "نسخهٔ ${rel.versionFa.ifBlank { rel.version }} منتشر شد",
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(16.dp))
        Text(
            buildString {
                // The date prefix is added only when releaseDateFa returns a value; otherwise the
                // sentence starts directly with the announcement.
                AppUpdate.releaseDateFa(rel)?.let { append("در تاریخ $it، ") }
                append("نسخهٔ جدید پذیرنده کیف پول الکترونیکی کارنیلا با امکانات جدید منتشر شد. ")
                append("لطفاً برای ادامهٔ استفاده از برنامه، دکمهٔ به‌روزرسانی را بزنید.")
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )

        Spacer(Modifier.height(16.dp))
        // When the notes list is empty the whole card is left out, and the fixed spacers keep the
        // layout intact.
        if (rel.notes.isNotEmpty()) {
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), horizontalAlignment = Alignment.Start) {
                    rel.notes.forEach { note ->
                        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                            Text("•", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                            Spacer(Modifier.width(6.dp))
                            Text(note, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        ErrorBanner(error)
        Spacer(Modifier.height(12.dp))

        // Branch order decides the view: a staged file beats the downloading flag, and the update
        // button appears only when there is neither a file nor a download in progress.
        when {
            stagedApk != null -> BrandButton(
                "نصب نسخهٔ جدید",
                {
                    // stagedApk is a delegated state property, so it cannot be smart-cast. The !!
                    // relies on this button being composed only while the file is set. If
                    // launchInstall returns false, the file is kept so another tap can retry.
                    if (!AppUpdate.launchInstall(context, stagedApk!!)) {
                        error = "بازکردن نصب‌کننده ممکن نشد — دوباره تلاش کنید"
                    }
                },
                Modifier.fillMaxWidth(),
                icon = Icons.Filled.SystemUpdate,
            )
            downloading -> {
                // Passing progress as a lambda defers the read to drawing, so frequent progress
                // updates do not force a full recomposition of this block.
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                Text(
                    "در حال دانلود… ${Fmt.pctFa(progress)}" +
                        if (totalBytes > 0) " (${Fmt.mbFa(doneBytes)} از ${Fmt.mbFa(totalBytes)} مگابایت)" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            else -> BrandButton(
                "به‌روزرسانی",
                {
                    // The old error is cleared and downloading is set before the coroutine starts.
                    // This swaps the button for the progress bar on the next frame, so a second
                    // tap cannot start a parallel download.
                    error = null
                    downloading = true
                    scope.launch {
                        try {
                            // The callback writes all three progress values together. The returned
                            // file is stored before downloading is cleared, so the view goes
                            // straight to the install button.
                            stagedApk = AppUpdate.downloadUpdateApk(context, rel) { pct, done, total ->
                                progress = pct; doneBytes = done; totalBytes = total
                            }
                            downloading = false
                        } catch (e: Exception) {
                            downloading = false
                            error = e.message ?: "دانلود آپدیت ممکن نشد"
                        }
                    }
                },
                Modifier.fillMaxWidth(),
                icon = Icons.Filled.SystemUpdate,
            )
        }

        // canInstallUpdates is a plain call, not observed state. Its result only refreshes when
        // something else recomposes the screen, for example a progress update or a change to the
        // error.
        if (!AppUpdate.canInstallUpdates(context)) {
            Spacer(Modifier.height(10.dp))
            Text(
                "اگر دکمهٔ نصب کار نکرد، اجازهٔ «نصب برنامه‌های ناشناس» را برای پذیرنده کیف پول الکترونیکی کارنیلا فعال کنید",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // This button only opens the system setting; granting the permission there does not by
            // itself hide the hint.
            BrandButton(
                "فعال‌سازی مجوز نصب",
                { AppUpdate.openUnknownAppsSetting(context) },
                Modifier.fillMaxWidth(),
                outline = true,
            )
        }
        Spacer(Modifier.height(32.dp))
    }
}
