/*
 * Captures a size and a marked state and, when invoked with a composer, draws them through
 * OdFocus.MinesFlag with changed flags built from 1 alone.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class MinesFlagLambda(
    private val size: Float,
    private val marked: Boolean,
    changed: Int
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composerImpl: ComposerImpl, i: Int) {
        OdFocus.MinesFlag(size, marked, composerImpl, Updater.updateChangedFlags(1))
    }
}
