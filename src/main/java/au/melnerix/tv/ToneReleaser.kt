package au.melnerix.tv

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

/** Releases the ToneGenerator when the effect leaves the composition. */
class ToneReleaser(private val tones: ToneGenerator?) : DisposableEffectResult {
    /**
     * A null generator is skipped, so there is nothing to release.
     */
    override fun dispose() {
        tones?.release()
    }
}
