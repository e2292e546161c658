/*
 * Shows a back-camera preview while a single worker thread decodes each frame's luminance plane
 * with ZXing. Decoded text is handed to the main executor, which drops a repeat of the last text
 * and forwards anything new to onText. A LaunchedEffect keyed on the lifecycle owner binds the
 * preview and analysis use cases to that owner, and its cancellation unbinds them and stops the
 * worker. The camera and permission check runs only once per composition entry.
 */
package ir.ixleza.merchant.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import ir.ixleza.merchant.ui.screens.ProviderCallback
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Back-camera preview (CameraX) whose frames ZXing decodes; each text read goes to [onText] on the
 * main thread, the same text again only after another one. Without a camera, without the CAMERA
 * permission (the caller asks for it) or when CameraX fails, [onUnavailable] is called and nothing
 * is shown.
 */
@Composable
fun QrCameraScanner(onText: (String) -> Unit, onUnavailable: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // These updated-state holders let the long-running effect call the latest callbacks without
    // restarting when the caller passes new lambdas.
    val onTextNow by rememberUpdatedState(onText)
    val onUnavailableNow by rememberUpdatedState(onUnavailable)
    // Remembered once, so a permission granted while the scanner stays on screen is not picked up
    // until it leaves composition and returns.
    val ready = remember {
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
    if (!ready) {
        // The unavailable callback runs from an effect after composition, not during it, and only
        // once.
        LaunchedEffect(Unit) { onUnavailableNow() }
        return
    }
    val view = remember { PreviewView(ctx) }
    // A new lifecycle owner cancels this effect, which runs the finally block below, and then
    // binds afresh.
    LaunchedEffect(owner) {
        val main = ContextCompat.getMainExecutor(ctx)
        val worker = Executors.newSingleThreadExecutor()
        val reader = MultiFormatReader()
        // last is read and written only inside main.execute, so it stays on one thread. A code
        // held before the camera fires once, and A, B, A fires three times.
        var last: String? = null
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
        // KEEP_ONLY_LATEST drops frames that arrive while the worker is still decoding, so
        // decoding never builds a queue.
        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analysis.setAnalyzer(worker) { image ->
            val text = image.use { decode(reader, it) }
            if (text != null) main.execute { if (text != last) { last = text; onTextNow(text) } }
        }
        var provider: ProcessCameraProvider? = null
        try {
            provider = awaitCameraProvider(ctx)
            provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            // The effect suspends here to hold the binding until it is cancelled.
            awaitCancellation()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen is not reported as a camera
            // failure.
            throw e
        } catch (_: Exception) {
            // Any other failure while getting the provider or binding is reported as unavailable.
            onUnavailableNow()
        } finally {
            // The provider is still null if getInstance failed, and then only the worker is shut
            // down.
            provider?.unbind(preview, analysis)
            worker.shutdown()
        }
    }
    AndroidView({ view }, modifier)
}

/**
 * Suspends until the provider future completes. The listener runs on the main executor and is
 * handed the continuation and the future.
 */
private suspend fun awaitCameraProvider(ctx: Context): ProcessCameraProvider = suspendCancellableCoroutine { cont ->
    val future = ProcessCameraProvider.getInstance(ctx)
    future.addListener(ProviderCallback(cont, future), ContextCompat.getMainExecutor(ctx))
}

/** The Y plane of a YUV_420_888 frame is its luminance; frames without a code give null. */
private fun decode(reader: MultiFormatReader, image: ImageProxy): String? {
    val plane = image.planes[0]
    // The whole remaining buffer of plane 0 is copied, including any row padding.
    val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
    // The data width is rowStride, so padded rows are skipped correctly, while the crop covers
    // image.width by image.height from the origin.
    val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
    return try {
        // decodeWithState reuses the reader's hints across frames instead of setting them up on
        // every call; a NotFound, Checksum or Format failure, all ReaderException subclasses,
        // yields null.
        reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: ReaderException) {
        null
    } finally {
        // The reader is reset after every attempt, successful or not, so no partial state carries
        // over to the next frame.
        reader.reset()
    }
}
