package ir.ixleza.merchant.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

// هنگام دیسپوز، ناظر را از چرخه‌ی عمر فرآیند (ProcessLifecycleOwner) حذف می‌کند
internal class LifecycleObserverDisposable(
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * The process lifecycle outlives every screen, so skipping this removal keeps obs registered.
     */
    override fun dispose() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(obs)
    }
}
