/*
 * Compose function value that, for classId 0, draws FourPlay and for any other id draws FourSide,
 * each with the stored ui, game and prefs.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class FourContentLambda(private val ui: FourUi, private val game: FourGame, private val prefs: FourPrefs, unused: Int, val classId: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
            // Flags are computed from the constant 1; the changed argument is not read.
            val flags = updateChangedFlags(1)
            (GtvPace).FourPlay(ui, game, prefs, composer, flags)
            }
else -> {
            val flags = updateChangedFlags(1)
            (GtvPace).FourSide(ui, game, prefs, composer, flags)
            }
}
    }
}
