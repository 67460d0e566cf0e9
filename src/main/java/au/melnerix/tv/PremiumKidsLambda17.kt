package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/**
 * Recomposition restart for composables taking only a [Modifier]: the cosmic sky (kind 0), the
 * tab dot (kind 1), the tile background (kind 2) and the look preview (any other kind).
 */
class PremiumKidsLambda17(val modifier: Modifier, changed: Int, val kind: Int) : (ComposerImpl, Int) -> Unit {

    override fun invoke(composer: ComposerImpl, changed: Int) {
        // Every kind above 2 falls through to the look preview. Only the tab dot gets flags 1; the
        // rest get 7.
        when (kind) {
            0 -> KidsCosmicSky(modifier, composer, Updater.updateChangedFlags(7))
            1 -> OdTabDot(modifier, composer, Updater.updateChangedFlags(1))
            2 -> RetroTvTileBackground(modifier, composer, Updater.updateChangedFlags(7))
            else -> Tv2LookPreview(modifier, composer, Updater.updateChangedFlags(7))
        }
    }
}
