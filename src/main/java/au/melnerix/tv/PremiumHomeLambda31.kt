/*
 * Recomposition callback that calls PremiumTile_UR9CgXA again with the stored card, focus and
 * display flags, poster fraction and modifier. It sets the lowest bit of the changed flags and
 * passes the default mask as stored.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/* compiled from: PremiumHome.kt */
class PremiumHomeLambda31(
    val card: PremiumCard?,
    val focused: Boolean,
    val posterFraction: Float,
    val caps: Boolean,
    val modifier: Modifier?,
    val wide: Boolean,
    val tinted: Boolean,
    val dimmed: Boolean,
    val changed: Int,
    val default: Int
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(impl: ComposerImpl, ignored: Int) {
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        PremiumHomeKt.PremiumTile_UR9CgXA(card, focused, posterFraction, caps, modifier, wide, tinted, dimmed, impl,
            updateChangedFlags, default)
    }
}
