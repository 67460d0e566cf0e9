/*
 * Calls SettingsPanel again with the captured status, items, index, flag and time, passing changed
 * flags made from the constant 1 rather than the changed value that invoke receives.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class IptvAurumActivityKtExternalSyntheticLambda20(
    val status: IptvStatus,
    val items: ArrayList<*>,
    val index: Int,
    val flag: Boolean,
    val time: Long,
    changed: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        val updateChangedFlags = Updater.updateChangedFlags(1)
        SettingsPanel(status, items, index, flag, time, composer, updateChangedFlags)
    }
}
