/*
 * Runnable that hands a camera-provider ListenableFuture's outcome to a suspended coroutine,
 * resuming it with the provider or with the failure.
 */
package ir.ixleza.merchant.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ProviderCallback(
    private val cont: CancellableContinuation<ProcessCameraProvider>,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : Runnable {
    override fun run() {
        try {
            // future.get() blocks unless the future has completed, and the isActive check skips
            // resuming a continuation that was cancelled meanwhile.
            if (cont.isActive) cont.resume(future.get())
        } catch (e: Exception) {
            // Any exception from get is passed into the coroutine.
            if (cont.isActive) cont.resumeWithException(e)
        }
    }
}
