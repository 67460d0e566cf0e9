/*
 * Adapts GtvPace.GlowBanner to a function object that takes a composer and change flags, so the
 * banner for one game can be recomposed.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/** Recomposition entry for [GtvPace.GlowBanner]; both ids draw the same banner. */
class GlowBannerContent(
    private val game: GlowMazeGame,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            // The incoming changed value is ignored, and flags derived from 1 are passed instead.
            0 -> GtvPace.GlowBanner(game, composer, Updater.updateChangedFlags(1))
            else -> GtvPace.GlowBanner(game, composer, Updater.updateChangedFlags(1))
        }
    }
}
