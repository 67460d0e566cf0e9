/*
 * Renders a game panel chosen by classId, casting the untyped game and extra to the types that
 * panel needs.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class GameRenderLambda(
    private val game: Any,
    private val width: Int,
    private val height: Int,
    private val extra: Any,
    changed: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, flags: Int) {
        when (classId) {
            // Id 0 requires a SnakeGame and a Modifier; any other id requires a DeepShaftGame and
            // a String. The casts throw ClassCastException if the pairing does not match.
            0 -> SnakeBoard(game as SnakeGame, width, height, extra as Modifier, composer, Updater.updateChangedFlags(1))
            else -> GtvPace.DeepShopPanel(game as DeepShaftGame, width, height, extra as String, composer, Updater.updateChangedFlags(1))
        }
    }
}
