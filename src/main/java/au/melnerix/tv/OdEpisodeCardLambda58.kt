/*
 * Calls OdEpisodeCard again with the captured episode, focus, flag and size. It ignores the
 * incoming int and always passes changed flags built from the constant 1.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import kotlin.jvm.functions.Function2

class OdEpisodeCardLambda58(
    val episode: OdEpisode,
    val isFocused: Boolean,
    val isFlagged: Boolean,
    val size: Float,
    pos: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p0: ComposerImpl, p1: Int) {
        OnDemandActivityKt.OdEpisodeCard(episode, isFocused, isFlagged, size, p0, Updater.updateChangedFlags(1))
    }
}
