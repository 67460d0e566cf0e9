package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

/** Backing state for the intro: active flag, clip-done flag, content-ready flag, and the clip player. */
class OdIntroState {
    /**
     * Plain field, so assigning it triggers no recomposition.
     */
    var clip: ExoPlayer? = null
    var active by mutableStateOf(false)
    var clipDone by mutableStateOf(false)
    var contentReady by mutableStateOf(false)

    /**
     * Only clears active; clipDone and contentReady keep their values.
     */
    fun finish() { active = false }

    /** The content did not report ready in time after the clip: treat it as ready. */
    fun forceContentReady() { contentReady = true }

    /** Ends the intro once the content is (or is taken as) ready. */
    fun endAfterContentReady() = finish()

    companion object {
        /** How long the content fades in behind the intro's fade-out. */
        const val FadeInMs = 600
        /** After the clip ends, the content is taken as ready at the latest this much later. */
        const val SafetyContentMs = 4000
        /** After the clip ends, the intro ends at the latest this much later, ready or not. */
        const val SafetyCompleteMs = 8000
    }
}
