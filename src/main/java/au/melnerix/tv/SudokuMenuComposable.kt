/*
 * Packs the menu rows, selected index, current settings, prefs and game into a function object
 * that, when invoked, passes them with the composer to SudokuMenu.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class SudokuMenuComposable(private val menuRows: ArrayList<String>,
    private val selectedIndex: Int,
    private val level: SudokuLevel,
    private val showMistakes: Boolean,
    private val showTimer: Boolean,
    private val sound: Boolean,
    private val prefs: SudokuPrefs,
    private val game: SudokuGame) : (ComposerImpl?, Int) -> Unit {
    override fun invoke(p1: ComposerImpl?, p2: Int) {
        SudokuMenu(menuRows, selectedIndex, level,
showMistakes, showTimer, sound, prefs, game, p1, Updater.updateChangedFlags(1))
    }
}
