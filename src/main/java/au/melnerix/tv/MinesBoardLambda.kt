/*
 * Holds the arguments for one of two composable calls, the Mines board or the word-guess keyboard,
 * and makes that call when invoked with a composer. The class id set by the constructor used
 * decides which call runs.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class MinesBoardLambda private constructor(
    private val classId: Int,
    private val game: Any,
    private val first: Int,
    private val second: Int,
    private val third: Int
) : Function2<ComposerImpl, Int, Unit> {
    constructor(game: MinesGame, first: Int, second: Int, third: Int) : this(
        classId = 0,
        game = game,
        first = first,
        second = second,
        third = third
    )

    constructor(game: WordGuessGame, first: Int, second: Int, third: Int, changed: Int) : this(
        classId = 1,
        game = game,
        first = first,
        second = second,
        third = third
    )

    override operator fun invoke(composerImpl: ComposerImpl, i: Int) {
        // Id 0 is set only with a MinesGame and 1 only with a WordGuessGame, so each cast below
        // matches what was stored.
        when (classId) {
            0 -> OdFocus.MinesBoard(
                game as MinesGame,
                first,
                second,
                composerImpl,
                Updater.updateChangedFlags(third or 1)
            )
            else -> WordGuessActivityKt.Keyboard(
                game as WordGuessGame,
                first,
                second,
                third,
                composerImpl,
                Updater.updateChangedFlags(1)
            )
        }
    }
}
