/*
 * Builds a single-stream SoundPool for the transaction beep on the first ensure call, then plays
 * it on each play call, but only after the sound has loaded successfully.
 */
package ir.ixleza.merchant.data

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import ir.ixleza.merchant.R

/**
 * زنگ تراکنش — فایل ixleza_beep که با SoundPool پخش می‌شود.
 */
object IxlezaBeep {
  private var pool: SoundPool? = null
  @Volatile private var soundId = 0
  @Volatile private var loaded = false
  private val lock = Any()

  fun ensure(ctx: Context) {
    synchronized(lock) {
      // Later calls return early, so the pool is built and the sound is loaded only once.
      if (pool != null) return
      val p = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        .build()
      // A status of 0 means the load succeeded; play stays silent until then.
      p.setOnLoadCompleteListener { _, _, status -> if (status == 0) loaded = true }
      soundId = p.load(ctx.applicationContext, R.raw.ixleza_beep, 1)
      pool = p
    }
  }

  fun play() {
    // Calls made before ensure, or while the sound is still loading, are dropped.
    if (!loaded) return
    try {
      pool?.play(soundId, 1f, 1f, 1, 0, 1f)
    } catch (_: Exception) {}
  }
}
