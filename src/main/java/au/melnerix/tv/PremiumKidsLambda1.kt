/*
 * Stores a backdrop and replays KidsHeroBackdrop with it; kind only picks between two identical
 * branches, so every kind makes the same call with flags from Updater.updateChangedFlags(1).
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/**
 * Recomposition restart for [KidsHeroBackdrop]; both kinds redraw the same backdrop.
 */
class PremiumKidsLambda1(val backdrop: KidsBackdrop, changed: Int, val kind: Int) : (ComposerImpl, Int) -> Unit {

    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (kind) {
            0 -> KidsHeroBackdrop(backdrop, composer, Updater.updateChangedFlags(1))
            else -> KidsHeroBackdrop(backdrop, composer, Updater.updateChangedFlags(1))
        }
    }
}
