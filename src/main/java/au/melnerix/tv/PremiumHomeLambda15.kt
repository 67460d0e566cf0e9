/*
 * Recomposition callback that calls RatingBadges again with the stored rating, votes, stars, size
 * flag and modifier. Either classId leads to the same call. The flags passed are built from the
 * constant 1 alone, while the stored default mask goes through unchanged as the last argument.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/* compiled from: PremiumHome.kt */
class PremiumHomeLambda15(
    val rating: String?,
    val votes: String?,
    val stars: String?,
    val large: Boolean,
    val modifier: Modifier?,
    changed: Int,
    val default: Int,
    val classId: Int
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(impl: ComposerImpl, ignored: Int) {
        when (classId) {
            0 -> {
                val updateChangedFlags = Updater.updateChangedFlags(1)
                PremiumHomeKt.RatingBadges(rating, votes, stars, large, modifier, impl, updateChangedFlags, default)
            }
            else -> {
                val updateChangedFlags = Updater.updateChangedFlags(1)
                PremiumHomeKt.RatingBadges(rating, votes, stars, large, modifier, impl, updateChangedFlags, default)
            }
        }
    }
}
