/*
 * Defers a call to PremiumTileTitle for one card until composition runs it. It keeps the look, the
 * art, three Dp measurements stored as floats, and two flag values.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.unit.Dp

class PremiumTileTitleLambda : Function2<ComposerImpl, Int, Unit> { private val card: PremiumCard; private val look: OdMetaLook; private val art: OdTileArt; private val width: Float; private val height: Float; private val padding: Float; private val flags: Int; private val extraFlags: Int; private val kind: Int
    constructor(card: PremiumCard, look: OdMetaLook, art: OdTileArt, width: Float, height: Float, padding: Float, flags: Int, extraFlags: Int, kind: Int) { this.card = card; this.look = look; this.art = art; this.width = width; this.height = height; this.padding = padding; this.flags = flags; this.extraFlags = extraFlags; this.kind = kind }
    /**
     * The changed flags come from flags with its low bit set, and extraFlags is passed through
     * untouched.
     */
    override fun invoke(impl: ComposerImpl, unused: Int) { when (kind) { 0 -> { val updateChangedFlags = Updater.updateChangedFlags(flags or 1)
    PremiumTileTitle(card, look, art, Dp(width), Dp(height), Dp(padding), impl, updateChangedFlags, extraFlags)
}
        else -> { val updateChangedFlags = Updater.updateChangedFlags(flags or 1)
    PremiumTileTitle(card, look, art, Dp(width), Dp(height), Dp(padding), impl, updateChangedFlags, extraFlags)
} } }
}
