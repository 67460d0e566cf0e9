/*
 * Calls AurumChannelTile again with the captured channel, program, time, three flags and live
 * event, using changed flags built from 1 and passing the captured defaults unchanged.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class IptvAurumActivityKtExternalSyntheticLambda26(
    val channel: IptvChannel,
    val program: IptvProgram,
    val time: Long,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val event: IptvLiveEvent,
    changed: Int,
    val defaults: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        val updateChangedFlags = Updater.updateChangedFlags(1)
        AurumChannelTile(channel, program, time, firstFlag, secondFlag, thirdFlag, event, composer, updateChangedFlags, defaults)
    }
}
