/*
 * Holds every argument of one ChannelListPanel call and replays that call when invoked with a
 * Composer. The panel can then be drawn again later with exactly the thirteen captured values.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class ChannelListPanelContent(
    private val channels: List<AvailableChannel>,
    private val index: Int,
    private val enabled: Boolean,
    private val groups: List<String?>,
    private val groupIndex: Int,
    private val title: String,
    private val ids: Set<Long>,
    private val lookup: Map<Long, List<EpgProgramme>>,
    private val id: Long,
    private val names: Map<Long, String>,
    private val subtitle: String,
    private val extras: Map<Long, String>,
    private val flag: Boolean,
    i2: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        // The changed flags are rebuilt from the constant 1 through updateChangedFlags rather than
        // taken from the incoming i, so every replay passes the same flags.
        val i1 = updateChangedFlags(1)
        ChannelListPanel(this.channels, this.index, this.enabled, this.groups, this.groupIndex, this.title, this.ids, this.lookup, this.id, this.names, this.subtitle, this.extras, this.flag, composer, i1)
    }
}
