/*
 * Recomposition callback that calls RatingPill_9z6LAg8 again with the stored rating, stars, bg and
 * fg, setting the lowest bit of the changed flags first.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/* compiled from: PremiumHome.kt */
class PremiumHomeLambda25(
    val rating: String?,
    val stars: String?,
    val bg: Long,
    val fg: Long,
    val changed: Int
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(impl: ComposerImpl, ignored: Int) {
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        PremiumHomeKt.RatingPill_9z6LAg8(rating, stars, bg, fg, impl, updateChangedFlags)
    }
}
