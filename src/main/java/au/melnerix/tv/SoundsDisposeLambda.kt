/*
 * Effect body matching the DisposableEffect signature. Invoking it returns a SoundsDisposable over
 * the same CalmSounds, so disposing the effect releases the sounds.
 */
package au.melnerix.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class SoundsDisposeLambda(private val sounds: CalmSounds, val classId: Int) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return when (classId) {
            0 -> SoundsDisposable(sounds, 0)
            1 -> SoundsDisposable(sounds, 1)
            2 -> SoundsDisposable(sounds, 2)
            3 -> SoundsDisposable(sounds, 3)
            4 -> SoundsDisposable(sounds, 4)
            5 -> SoundsDisposable(sounds, 5)
            6 -> SoundsDisposable(sounds, 6)
            7 -> SoundsDisposable(sounds, 7)
            else -> SoundsDisposable(sounds, 8)
        }
    }
}
