/*
 * Stores a title and modifier and, on each invocation by the Compose runtime, calls
 * PremiumRowTitle or MvPill again with them.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/** Recomposition callback for a premium row title (classId 0) or a pill label (other ids). */
class PremiumHomeLambda17(
    val title: String?,
    val modifier: Modifier?,
    val changed: Int,
    val classId: Int
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(impl: ComposerImpl, ignored: Int) {
        val i = classId
        when (i) {
            0 -> {
                // Both branches set the lowest bit of the stored changed flags before
                // Updater.updateChangedFlags, so a changed value of 4 is passed in as 5.
                val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
                PremiumHomeKt.PremiumRowTitle(title, modifier, impl, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
                OdFocus.MvPill(title, modifier, impl, updateChangedFlags)
            }
        }
    }
}
