/*
 * Calls AurumLogo again with the captured text, modifier, size and onClick, passing changed flags
 * made from the constant 433 in place of the changed argument that invoke receives.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class IptvAurumActivityKtExternalSyntheticLambda22(
    val text: String,
    val modifier: Modifier,
    val size: Dp,
    val onClick: Function0<Unit>,
    changed: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        val updateChangedFlags = Updater.updateChangedFlags(433)
        AurumLogo(text, modifier, size, onClick, composer, updateChangedFlags)
    }
}
