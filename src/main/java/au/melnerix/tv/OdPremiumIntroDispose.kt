package au.melnerix.tv

import androidx.compose.runtime.DisposableEffectResult

internal class OdPremiumIntroDispose(
    private val state: OdIntroState,
    private val keepActiveCapture: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        if (keepActiveCapture) {
            // An active capture outlives this effect; otherwise the clip
            // is released here.
            if (!state.active) {
                state.clip?.release()
                state.clip = null
            }
        } else {
            // Nulling after release makes a repeated dispose a no-op instead of releasing twice.
            state.clip?.release()
            state.clip = null
        }
    }
}
