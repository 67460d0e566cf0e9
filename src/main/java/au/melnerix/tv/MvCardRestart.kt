/*
 * Holds the arguments of one multiview card call and, when invoked with a Composer, calls
 * OdFocus.MvCard again with those same arguments.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater

// Re-runs a multiview card when its scope recomposes.
class MvCardRestart(
    val title: String,
    val subtitle: String,
    val lines: List<*>,
    val compact: Int,
    val sz: Int,
    val sec: Int,
    val span: Int,
    val level: Int,
    val changed: Int,
    val default: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        // The captured changed value gets its lowest bit set before Updater.updateChangedFlags;
        // default is passed on unchanged.
        OdFocus.MvCard(title, subtitle, lines, compact, sz, sec, span, level, composer, Updater.updateChangedFlags(changed or 1), default)
    }
}
