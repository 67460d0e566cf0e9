/*
 * Calls GuideCell again with the captured text, four flags, modifier and extra text, ORing the
 * stored changedFlags with 1 before updateChangedFlags and passing defaults through unchanged.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class IptvAurumActivityKtExternalSyntheticLambda27(
    val text: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val modifier: Modifier,
    val thirdFlag: Boolean,
    val extraText: String,
    val fourthFlag: Boolean,
    val changedFlags: Int,
    val defaults: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        val updateChangedFlags = Updater.updateChangedFlags(changedFlags or 1)
        GuideCell(text, firstFlag, secondFlag, modifier, thirdFlag, extraText, fourthFlag, composer, updateChangedFlags, defaults)
    }
}
