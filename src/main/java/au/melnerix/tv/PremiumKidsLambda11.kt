package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/**
 * Recomposition restart for composables taking a float and a [Modifier]: the rainbow spinner
 * (kind 0), the wordmark (kind 1) and the scanlines (any other kind).
 */
class PremiumKidsLambda11 : (ComposerImpl, Int) -> Unit {
    val kind: Int
    val value: Float
    val modifier: Modifier

    /**
     * This constructor always produces kind 0, the spinner. Wordmark and scanlines need the
     * four-argument form.
     */
    constructor(value: Float, changed: Int, modifier: Modifier) {
        kind = 0
        this.value = value
        this.modifier = modifier
    }

    constructor(modifier: Modifier, value: Float, changed: Int, kind: Int) {
        this.kind = kind
        this.modifier = modifier
        this.value = value
    }

    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (kind) {
            // The spinner gets flags 55, the others 7. In these calls the flags come before the
            // composer.
            0 -> KidsRainbowSpinner__orJrPs(value, Updater.updateChangedFlags(55), composer, modifier)
            1 -> MelnerixWordmark(value, Updater.updateChangedFlags(7), composer, modifier)
            else -> Scanlines(value, Updater.updateChangedFlags(7), composer, modifier)
        }
    }
}
