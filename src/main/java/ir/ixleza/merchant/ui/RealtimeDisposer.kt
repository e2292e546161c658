/*
 * Calls Realtime.stop when the owning DisposableEffect leaves composition.
 */
package ir.ixleza.merchant.ui

import androidx.compose.runtime.DisposableEffectResult

import ir.ixleza.merchant.data.Realtime

class RealtimeDisposer : DisposableEffectResult {
    override fun dispose() {
        Realtime.stop()
    }
}
