package ir.ixleza.merchant.data

import android.content.Context
import android.speech.tts.UtteranceProgressListener
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.TtsSpeaker

/** Voice of a payment: the beep, then the amount spoken through [TtsSpeaker]. */
object TtsVoice {
    /** [onDone] runs once speech ends, or at once when nothing could be spoken. */
    fun announce(ctx: Context, amountToman: Long, kind: String, onDone: () -> Unit) {
        IxlezaBeep.ensure(ctx)
        IxlezaBeep.play()
        val text = when (kind) {
            "deposit" -> "${Fmt.wordsFa(amountToman)} تومان واریز شد"
            else -> "${Fmt.wordsFa(amountToman)} تومان"
        }
        TtsSpeaker.ensure(ctx)
        TtsSpeaker.tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {}
            override fun onDone(utteranceId: String?) = onDone()
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = onDone()
        })
        if (!TtsSpeaker.speakChecked(ctx, text)) onDone()
    }
}
