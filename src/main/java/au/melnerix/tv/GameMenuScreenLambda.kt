/*
 * Captures every argument of a GameMenuScreen call so that the same call can be replayed with a
 * composer when recomposition asks for it.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class GameMenuScreenLambda(
    private val name: String,
    private val subtitle: String,
    private val items: List<GameMenuItem>,
    private val selected: Int,
    private val palette: CalmPalette,
    private val entries: List<GameEntry>,
    private val content: Function2<GameEntry, String, Unit>,
    private val changed: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(
        composer: ComposerImpl,
        `$force`: Int
    ) {
        // The stored changed flags get their lowest bit set before each replay; for example, 4
        // becomes 5.
        OdFocus.GameMenuScreen(name, subtitle, items, selected, palette, entries, content, composer, Updater.updateChangedFlags(changed or 1))
    }
}
