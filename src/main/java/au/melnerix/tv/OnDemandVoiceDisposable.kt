package au.melnerix.tv

import android.os.Handler
import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Stops voice listening when the effect leaves composition.
 */
internal fun DisposableEffectScope.onDisposeVoice(
        voiceGen: IntArray,
        voiceRecognizer: Array<SpeechRecognizer?>,
        voiceListening: MutableState<Boolean>,
        voicePartial: MutableState<String?>,
): DisposableEffectResult = onDispose { stopVoiceListening(voiceGen, voiceRecognizer, voiceListening, voicePartial) }

/**
 * Removes the posted callback and the lifecycle observer when the effect leaves composition.
 */
internal fun DisposableEffectScope.onDisposeCallbacks(
        handler: Handler,
        callback: Runnable,
        owner: LifecycleOwner,
        observer: LifecycleObserver,
): DisposableEffectResult = onDispose {
    // Drops a pending post so the callback cannot run after the effect has left composition.
    handler.removeCallbacks(callback)
    // Unregistering stops the lifecycle owner from still calling into this observer after
    // disposal.
    owner.lifecycle.removeObserver(observer)
}
