package au.melnerix.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * Generation-checked in-app voice RecognitionListener.
 *
 * Stale-callback guard: every callback checks tok (captured generation
 * token). If voiceGen[0] has moved past tok (user cancelled or
 * kicked off a new session), the callback is ignored.
 *
 * onPartialResults sets voicePartial only — never `query` directly.
 *
 * onResults stops listening and delegates intent interpretation to
 * voiceHeard(). If nothing usable was heard, the user gets a Toast instead.
 *
 * onError routes to stopVoiceListening / Toast / popup fallback based on code.
 */
class VoiceInAppListener(
    private val tok: Int,
    private val context: Context,
    private val voiceGen: IntArray,
    private val searchFilter: MutableState<String?>,
    private val query: MutableState<String>,
    private val voiceListening: MutableState<Boolean>,
    private val voiceUsePopup: MutableState<Boolean>,
    private val voicePartial: MutableState<String?>,
    private val jumpToResults: MutableState<Boolean>,
    // Array used as a mutable reference, shared with stopVoiceListening.
    private val voiceRecognizer: Array<android.speech.SpeechRecognizer?>,
    private val voiceLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : RecognitionListener {

    override fun onReadyForSpeech(params: android.os.Bundle?) {
        // Only the current generation may mark listening as started.
        if (tok == voiceGen[0]) voiceListening.value = true
    }

    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}

    override fun onError(error: Int) {
        // The ignored case also covers an error arriving after stopVoiceListening has already
        // moved the generation on.
        if (tok != voiceGen[0]) return // stale: user cancelled or new session
        when (error) {
            // Nothing usable was heard. Stop and ask for a retry, staying on the in-app
            // recognizer.
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                stopVoiceListening(voiceGen, voiceRecognizer, voiceListening, voicePartial)
                    .also { Toast.makeText(context, "Didn't catch that - try again", Toast.LENGTH_SHORT).show() }
            // Service-side failures also stop with a retry message and do not switch to the popup.
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_SERVER ->
                stopVoiceListening(voiceGen, voiceRecognizer, voiceListening, voicePartial)
                    .also { Toast.makeText(context, "The speech service is offline - try again in a sec", Toast.LENGTH_SHORT).show() }
            else -> {
                // ERROR_AUDIO / ERROR_CLIENT / ERROR_RECOGNIZER_BUSY
                // / ERROR_INSUFFICIENT_PERMISSIONS / unknown — fall back to popup.
                stopVoiceListening(voiceGen, voiceRecognizer, voiceListening, voicePartial)
                // The flag stays set after this, and the popup is launched right away for this
                // attempt.
                voiceUsePopup.value = true
                voicePopup(voiceLauncher, context)
            }
        }
    }

    override fun onPartialResults(partialResults: android.os.Bundle?) {
        if (tok != voiceGen[0]) return
        // Only the top non-blank hypothesis is shown. A blank or missing partial leaves the
        // previous one in place.
        partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()?.takeIf { it.isNotBlank() }
            ?.let { voicePartial.value = it }
        // Never write query here.
    }

    override fun onResults(results: android.os.Bundle?) {
        if (tok != voiceGen[0]) return // stale
        val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
        // Stop runs before the emptiness check so listening and the partial clear even when
        // nothing was heard.
        stopVoiceListening(voiceGen, voiceRecognizer, voiceListening, voicePartial)
        if (heard.isNullOrBlank()) {
            Toast.makeText(context, "Didn't catch that - try again", Toast.LENGTH_SHORT).show()
            return
        }
        voiceHeard(searchFilter, jumpToResults, query, heard)
    }

    override fun onEvent(eventType: Int, params: android.os.Bundle?) {}
}
