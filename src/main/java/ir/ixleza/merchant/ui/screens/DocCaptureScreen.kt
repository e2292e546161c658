/*
 * Shows a full-screen capture view that takes one photo, from a CameraX camera or from a file
 * picked in the system content picker, and hands it on as a JPEG data URL. Both paths end in
 * jpegDataUrl, which scales the bitmap down and base64-encodes it. The camera path first turns the
 * frame by its reported rotation. The camera is used only while the device reports a camera and
 * the CAMERA permission is granted, and until then the file picker is the only source. The
 * remembered Preview and ImageCapture use cases are bound when the provider future completes and
 * unbound on dispose.
 */
package ir.ixleza.merchant.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import ir.ixleza.merchant.ui.components.BrandButton
import ir.ixleza.merchant.ui.components.ErrorBanner
import java.io.ByteArrayOutputStream

/**
 * SELFIE picks the front camera and an oval guide 0.8 as wide as it is tall; DOCUMENT picks the
 * back camera and a rounded card frame 1.58 times as wide as it is tall.
 */
enum class DocCaptureMode { SELFIE, DOCUMENT }

/**
 * تمام‌صفحهٔ عکس مدرک: دوربین (CameraX؛ سلفی با دوربین جلو) وقتی هست و اجازه داده شده، و همیشه
 * انتخاب عکس از فایل‌های دستگاه. onCaptured یک data URL از نوع JPEG می‌گیرد.
 */
@Composable
fun DocCaptureScreen(mode: DocCaptureMode, label: String, hint: String, onCaptured: (String) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Read once per screen instance; FEATURE_CAMERA_ANY is true for a front or a back camera.
    val hasCamera = remember { ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    // Starts from the current grant; after that only the askCamera callback changes it.
    var allowed by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    var error by remember { mutableStateOf<String?>(null) }
    // True from the shutter tap until the capture callback; it drives the shutter spinner and
    // disables the file button.
    var busy by remember { mutableStateOf(false) }
    // Remembered so the instance bound in the effect is the same one the shutter calls takePicture
    // on.
    val capture = remember { ImageCapture.Builder().build() }
    // Remembered so the PreviewView below attaches its surface to the same Preview that was bound.
    val preview = remember { Preview.Builder().build() }
    // A denial stores false, so the screen stays in file-only mode.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    // GetContent gives a null uri when the picker is cancelled, and that is ignored without an
    // error.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A null stream, a decode that is not an image, or any thrown exception all end as a null
        // bitmap.
        val bmp = runCatching { ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
        // Picked images go out without the rotation step the camera path applies.
        if (bmp == null) error = "این فایل عکس نیست — عکس دیگری انتخاب کنید" else onCaptured(jpegDataUrl(bmp))
    }
    // Recomputed on every recomposition, so a grant arriving later switches the screen to camera
    // mode.
    val camera = hasCamera && allowed
    // Keyed on Unit, so the request is made once per screen instance and is not repeated after a
    // denial.
    LaunchedEffect(Unit) { if (hasCamera && !allowed) askCamera.launch(Manifest.permission.CAMERA) }
    // Enters composition only while camera is true; when camera turns false the effect leaves and
    // onDispose unbinds.
    if (camera) DisposableEffect(owner) {
        val future = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main executor, so binding and the error write happen on the
        // main thread.
        future.addListener({
            try {
                val lens = if (mode == DocCaptureMode.SELFIE) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                // A failure here, such as no matching lens, shows the error and leaves the file
                // button usable.
                future.get().bindToLifecycle(owner, lens, preview, capture)
            } catch (_: Exception) { error = "دوربین در دسترس نیست — عکس را از فایل‌ها انتخاب کنید" }
        }, ContextCompat.getMainExecutor(ctx))
        // get() is called only on a completed future, so dispose never waits; an unbind failure is
        // swallowed.
        onDispose { if (future.isDone) runCatching { future.get().unbind(preview, capture) } }
    }
    BackHandler(onBack = onClose)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once and attaches the new PreviewView's surface to the remembered
        // Preview. It is drawn first, so the frame and controls lie over it.
        if (camera) AndroidView({ c -> PreviewView(c).also { preview.setSurfaceProvider(it.surfaceProvider) } }, Modifier.fillMaxSize())
        // کادر راهنما: بیضی برای سلفی، مستطیل کارت برای مدرک
        Box(
            Modifier.align(Alignment.Center).padding(32.dp).fillMaxWidth()
                .aspectRatio(if (mode == DocCaptureMode.SELFIE) 0.8f else 1.58f)
                .border(BorderStroke(2.dp, Color.White.copy(0.8f)), if (mode == DocCaptureMode.SELFIE) CircleShape else RoundedCornerShape(16.dp)),
        )
        Row(Modifier.fillMaxWidth().systemBarsPadding().padding(12.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // An empty hint draws no second line.
                if (hint.isNotEmpty()) Text(hint, color = Color.White.copy(0.8f), fontSize = 12.sp, lineHeight = 18.sp)
            }
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "بستن", tint = Color.White) }
        }
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().systemBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ErrorBanner(error)
            // Shown only when there is no camera or no permission.
            if (!camera) Text("دوربین در دسترس نیست — عکس مدرک را از فایل‌های دستگاه انتخاب کنید",
                Modifier.fillMaxWidth(), color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center)
            if (camera) BrandButton("عکس گرفتن", {
                // Clears the previous error before a new attempt.
                busy = true; error = null
                capture.takePicture(ContextCompat.getMainExecutor(ctx), object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        // The rotation is read before the proxy is closed on the next line.
                        val rot = image.imageInfo.rotationDegrees
                        val bmp = image.toBitmap().also { image.close() }
                        busy = false
                        // Example: rot 90 on a 4000×3000 frame gives an upright 3000×4000 bitmap,
                        // which jpegDataUrl then scales to 1200×1600.
                        onCaptured(jpegDataUrl(if (rot == 0) bmp else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(rot.toFloat()) }, true)))
                    }
                    // A failed shot clears busy so the user can tap again.
                    override fun onError(exception: ImageCaptureException) { busy = false; error = "عکس گرفته نشد — دوباره تلاش کنید" }
                })
            }, Modifier.fillMaxWidth(), loading = busy, icon = Icons.Filled.CameraAlt)
            // Disabled during a capture; shown as an outline button when the shutter is the main
            // action.
            BrandButton("انتخاب از فایل‌ها", { pick.launch("image/*") }, Modifier.fillMaxWidth(), enabled = !busy, icon = Icons.Filled.PhotoLibrary, outline = camera)
        }
    }
}

/** JPEG data URL of [bmp], its long side at most 1600 px. */
private fun jpegDataUrl(bmp: Bitmap): String {
    // Example: 4000×3000 gives k = 1600/4000 = 0.4, and 1200×900 gives k ≈ 1.33.
    val k = 1600f / maxOf(bmp.width, bmp.height)
    // Only shrinks; with k ≥ 1 the bitmap is kept at its size. 4000×3000 becomes 1600×1200.
    val b = if (k < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt(), (bmp.height * k).toInt(), true) else bmp
    val out = ByteArrayOutputStream()
    // JPEG at quality 85 of 100.
    b.compress(Bitmap.CompressFormat.JPEG, 85, out)
    // NO_WRAP keeps the base64 text free of line breaks, so the URL is one unbroken string.
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
