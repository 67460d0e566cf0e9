/*
 * Calls InfoBanner again with the captured channel, tags, time, modifier and subtitle. It ignores
 * its own changed argument and passes fixed flags from updateChangedFlags(3073) instead.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

private class InfoBannerContent(
    private val channel: IptvChannel,
    private val tags: List<*>,
    private val timeMillis: Long,
    private val modifier: Modifier,
    private val subtitle: String
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        InfoBanner(channel, tags, timeMillis, modifier, subtitle, composer, updateChangedFlags(3073)) }
}
