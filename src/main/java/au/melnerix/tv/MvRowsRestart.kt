/*
 * Stores the arguments of one rows call and, when invoked with a Composer, calls
 * OdFocus.MvRows__jt2gSs again with them.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

// Re-runs the multiview rows when their scope recomposes.
class MvRowsRestart(
    val rows: List<*>,
    val sec: Int,
    val modifier: Modifier,
    val tickMinW: Float,
    val changed: Int,
    val default: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        // The lowest bit of changed is set before Updater.updateChangedFlags; default is passed on
        // unchanged.
        OdFocus.MvRows__jt2gSs(rows, sec, modifier, tickMinW, composer, Updater.updateChangedFlags(changed or 1), default)
    }
}
