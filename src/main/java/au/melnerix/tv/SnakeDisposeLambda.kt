/*
 * Returns the dispose result for a DisposableEffect, built from the stored tone generator and an
 * index taken from classId.
 */
package au.melnerix.tv

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class SnakeDisposeLambda(private val generator: ToneGenerator, private val classId: Int) :
    (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Ids 0 to 5 pass through unchanged, and any other id, such as 9 or -1, becomes 6. The index
     * given to SnakeScreenOnDispose is therefore always in 0..6. The scope argument is not used.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = when (classId) {
        0 -> SnakeScreenOnDispose(generator, 0)
        1 -> SnakeScreenOnDispose(generator, 1)
        2 -> SnakeScreenOnDispose(generator, 2)
        3 -> SnakeScreenOnDispose(generator, 3)
        4 -> SnakeScreenOnDispose(generator, 4)
        5 -> SnakeScreenOnDispose(generator, 5)
        else -> SnakeScreenOnDispose(generator, 6)
    }
}
