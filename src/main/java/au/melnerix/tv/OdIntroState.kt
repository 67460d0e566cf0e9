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
}
