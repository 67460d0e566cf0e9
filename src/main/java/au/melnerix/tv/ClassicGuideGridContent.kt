/*
 * Captures the arguments of one GuideGrid call and repeats that call on the Composer it is invoked
 * with. The arguments are the channels, their programme lookup, an index, three timestamps, two
 * labels and a time range.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class ClassicGuideGridContent(
    private val channels: List<AvailableChannel>,
    private val lookup: Map<Long, List<EpgProgramme>>,
    private val index: Int,
    private val time: Long,
    private val time1: Long,
    private val time2: Long,
    private val label: String,
    private val label1: String,
    private val range: Pair<Long, Long>,
    i1: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        // As in the panel replay, the flags passed on come from updateChangedFlags(1), not from i.
        val i1 = updateChangedFlags(1)
        GuideGrid(this.channels, this.lookup, this.index, this.time, this.time1, this.time2, this.label, this.label1, this.range, composer, i1)
    }
}
