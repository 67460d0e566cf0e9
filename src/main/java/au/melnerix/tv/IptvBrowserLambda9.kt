/*
 * Holds the eleven arguments of one IptvChannelRow call. invoke forwards them in declared order,
 * leaving out changed.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class IptvBrowserLambda9(
    val channel: IptvChannel,
    val modifier: Modifier,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val program: IptvProgram,
    val event: IptvLiveEvent,
    val timestamp: Long,
    val fourthFlag: Boolean,
    val label: String,
    val height: Float,
    val changed: Int,
) {
    @Composable
    operator fun invoke() = IptvChannelRow(channel, modifier, firstFlag, secondFlag, thirdFlag, program, event, timestamp, fourthFlag, label, height)
}
