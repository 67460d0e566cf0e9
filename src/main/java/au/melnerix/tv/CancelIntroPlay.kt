package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Back out of the premium intro. Cancels an in-flight resolve, clears the
 * resolving flag, deactivates the premium intro and drops the pending play.
 */
internal class CancelIntroPlay(
    private val premiumIntro: OdIntroState,
    private val resolveJob: MutableState<Job?>,
    private val resolving: MutableState<Boolean>,
    private val playing: MutableState<OdPlaying?>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when no resolve was started; otherwise the job is cancelled before the
        // flags are reset.
        resolveJob.value?.cancel()
        resolving.value = false
        premiumIntro.active = false
        playing.value = null
    }
}
