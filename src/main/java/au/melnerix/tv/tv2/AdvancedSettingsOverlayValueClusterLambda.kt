/*
 * Compose restart callback that calls ValueCluster_9z6LAg8 again with the row, flag and two values
 * captured at construction.
 */
package au.melnerix.tv.tv2

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

import kotlin.Unit

/** Recomposition entry for [ValueCluster_9z6LAg8] with the captured row and values. */
class AdvancedSettingsOverlayValueClusterLambda(
    private val row: Tv2AdvRow, private val flag: Boolean,
    private val primary: Long, private val secondary: Long, flags: Int
) :
    Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        // The changed argument is not forwarded; updateChangedFlags(1) is sent on every restart.
        ValueCluster_9z6LAg8(
            row,
            flag,
            primary,
            secondary,
            composer,
            Updater.updateChangedFlags(1)
        )
    }
}
