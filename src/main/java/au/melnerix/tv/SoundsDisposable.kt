/*
 * Disposal result whose dispose releases the held CalmSounds. Every classId, unlisted ones
 * included, makes that same call.
 */
package au.melnerix.tv

import androidx.compose.runtime.DisposableEffectResult

class SoundsDisposable(private val sounds: CalmSounds, val classId: Int) : DisposableEffectResult {
    override fun dispose() {
        when (classId) {
0 -> sounds.release()
1 -> sounds.release()
2 -> sounds.release()
3 -> sounds.release()
4 -> sounds.release()
5 -> sounds.release()
6 -> sounds.release()
7 -> sounds.release()
else -> sounds.release()
}
    }
}
