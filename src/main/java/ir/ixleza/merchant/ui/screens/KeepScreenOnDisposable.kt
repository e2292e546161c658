package ir.ixleza.merchant.ui.screens

import android.view.WindowManager

internal class KeepScreenOnDisposable(val window: android.view.Window?) :
    androidx.compose.runtime.DisposableEffectResult {
    /**
     * Clears keep-screen-on when the effect is disposed; a null window does nothing.
     */
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
