/*
 * Compose effect disposal result that clears the window's keep-screen-on flag, doing nothing when
 * the window is null.
 */
package ir.ixleza.merchant.ui.screens

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
