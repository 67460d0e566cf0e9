/*
 * Wraps the board and number-picker renders as function objects. Each captures a game plus cursor
 * or pick index, frame and a flag, then forwards them with the composer to SudokuBoard or
 * NumberPicker.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class SudokuComposable(private val game: SudokuGame, private val cursor: Int, private val showingMistake: Boolean, private val frame: Int) : (ComposerImpl?, Int) -> Unit {
    override fun invoke(p1: ComposerImpl?, p2: Int) {
        SudokuBoard(cursor,
frame, Updater.updateChangedFlags(1), p1, game, showingMistake)
    }
}

class NumberPickerComposable(private val game: SudokuGame, private val pickIdx: Int, private val frame: Int, private val notesMode: Boolean) : (ComposerImpl?, Int) -> Unit {
    override fun invoke(p1: ComposerImpl?, p2: Int) {
        NumberPicker(pickIdx,
frame, Updater.updateChangedFlags(1), p1, game, notesMode)
    }
}
