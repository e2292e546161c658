/*
 * Scans a merchant's QR and hands the decoded code upward. The camera is used only when three
 * things hold: the device reports a camera, the CAMERA permission is granted, and the scanner
 * hasn't signalled failure. If the permission is missing and a camera exists, it is requested once
 * when the screen enters composition. A denial marks the camera unavailable. Every decoded text is
 * routed through QrPayload.route. The manual-entry button is always present, drawn outlined while
 * the camera is live and filled when it is the only way forward.
 */
package ir.ixleza.merchant.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.ErrorBanner
import ir.ixleza.merchant.ui.components.QrCameraScanner
import ir.ixleza.merchant.ui.components.QrPayload
import ir.ixleza.merchant.ui.components.QrRoute

/**
 * Scan of a merchant's QR: a merchant code goes to [onCode], a refused payload shows its message.
 * Without a camera or its permission only the manual entry ([onManual]) is left.
 */
@Composable
fun ScanScreen(onCode: (String) -> Unit, onManual: () -> Unit) {
    val ctx = LocalContext.current
    // Read once per composition lifetime. A device without any camera never triggers the
    // permission request below.
    val hasCamera = remember { ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    var allowed by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    var unavailable by remember { mutableStateOf(false) }
    var rejected by remember { mutableStateOf<String?>(null) }
    // A denial also sets `unavailable`, and a grant clears it. The screen then switches between
    // scanner and fallback on the next composition.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it; unavailable = !it }
    // The `Unit` key runs this once when the screen enters composition, not on recomposition. A
    // refused request is therefore not repeated while the screen stays shown.
    LaunchedEffect(Unit) { if (hasCamera && !allowed) ask.launch(Manifest.permission.CAMERA) }
    // All three conditions are needed. For example, a granted permission with a scanner that
    // reported failure still shows the fallback message.
    val camera = hasCamera && allowed && !unavailable

    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("اسکن QR پذیرنده", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(14.dp))
        if (camera) {
            QrCameraScanner(
                onText = { text ->
                    when (val r = QrPayload.route(text)) {
                        is QrRoute.Code -> onCode(r.code)
                        is QrRoute.Rejected -> rejected = r.message
                        // A null route leaves the screen as it is. No callback fires and no
                        // message changes.
                        null -> {}
                    }
                },
                onUnavailable = { unavailable = true },
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(20.dp)),
            )
            Spacer(Modifier.height(10.dp))
            Text("QR پذیرنده را در کادر بگیرید", fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Spacer(Modifier.height(24.dp))
            Icon(Icons.Filled.QrCodeScanner, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(10.dp))
            Text("دوربین در دسترس نیست یا اجازهٔ آن داده نشده — کد پذیرنده را دستی وارد کنید",
                fontSize = 13.sp, textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(12.dp))
        // Shows the latest refused payload's message. It receives null until a refusal happens.
        ErrorBanner(rejected)
        Spacer(Modifier.height(12.dp))
        // `outline = camera` makes manual entry a secondary, outlined action beside a live camera,
        // and the filled main action when the camera is off.
        BrandButton("ورود دستی کد پذیرنده", onManual, Modifier.fillMaxWidth(),
            icon = Icons.Filled.Keyboard, outline = camera)
    }
}
