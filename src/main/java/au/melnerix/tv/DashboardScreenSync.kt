/*
 * Groups independent sync routines that read caller-owned state holders and write corrections
 * back. The class keeps no state of its own. The same parameter names carry different types from
 * method to method, so go by each signature's types.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Effects that keep the row handle, IPTV lineup focus, on-demand reminders and the player panel in sync. */
class DashboardScreenSync {
    fun syncRowHandle(channelsHome: ChannelsHome?,
        rowHandle: MutableState<String?>, rowMenu: MutableState<String?>,
        rowAdding: MutableState<Boolean>, rowMoving: MutableState<Boolean>,
        focus: MutableIntState) {
        // Nothing to do unless a handle is open. The open value is a row id.
        val openId = rowHandle.value ?: return
        val row = channelsHome?.rows?.filterIsInstance<ChannelRow>()?.firstOrNull { it.id == openId }
        // A missing row, or a null channelsHome, closes the whole handle state.
        if (row == null) {
            closeRowHandle(rowHandle, rowMenu, rowAdding, rowMoving)
            return
        }
        // Keeps focus in [from, from+count). For example, with from 4 and count 3, indexes 4 to 6
        // pass, and a focus of 9 snaps back to 4.
        if (focus.intValue !in row.from until (row.from + row.count)) focus.intValue = row.from
    }

    fun syncIptvLineup(lineup: IptvLineup?, rowAdding: List<Any>, rowMoving: List<String>,
        focus: MutableIntState, rowHandle: MutableState<Boolean>,
        rowMenu: MutableState<OverlayAurum>) {
        // With a loaded, unfiltered lineup, focus "All channels" (or the first entry) and show the list.
        if (lineup != null && rowAdding.isEmpty()) {
            // Uses the position of "All channels" in rowMoving, or 0 when it is absent.
            val anchor = rowMoving.indexOf("All channels").takeIf { it >= 0 } ?: 0
            focus.intValue = anchor
            rowHandle.value = false
            rowMenu.value = OverlayAurum.List
        }
    }

    fun signReminders(scope: CoroutineScope, zs: BooleanArray,
        rowHandle: MutableState<Boolean>, rowMenu: MutableState<List<OdReminder>>,
        rowAdding: MutableState<String?>, s: String) {
        // zs[0] acts as a once-only latch. After a banner is built it stays true, so later calls
        // return early.
        if (zs[0] || rowHandle.value) return
        val loose = rowMenu.value.filter { it.out && !it.announced }
        if (loose.isEmpty()) return
        zs[0] = true
        rowAdding.value = loose.asSequence().map { it.item.title.ifBlank { "Something you were waiting for" } }.let { titles ->
            val first = titles.firstOrNull()
            // With two titles the text reads "A and 1 more is out now", and with three it reads "A
            // and 2 more are out now". A single title uses its badge instead.
            when { first == null -> null; loose.size > 1 -> "$first and ${loose.size - 1} more ${if (loose.size == 2) "is" else "are"} out now"
                loose.first().item.badge == "NEW EPISODE" -> "$first - new episode out now"
                loose.first().item.badge == "NEW SEASON" -> "$first - new season out now"; else -> "$first is out now" }
        }
        // Marking the banner seen runs on scope. The banner text is already set by then.
        scope.launch { markBannerSeen(s) }
    }

    fun focusOdPanel(pair: Pair<String, Int>?, rowMoving: ArrayList<Int>,
        rowHandle: MutableState<Long?>, focusList: List<OdPanelRow>, rowMenu: MutableState<Int>,
        rowAdding: MutableState<OdPanelRow?>) {
        if (rowHandle.value == null) {
            // Finds the position in rowMoving whose focusList entry is Later. It is kept only when
            // the current rowAdding selection is a Line.
            val later = rowMoving.indexOfFirst { focusList[it] == OdPanelRow.Later }.takeIf {
                it >= 0 && rowAdding.value is OdPanelRow.Line }
            // When rowHandle holds a value, focus goes to the second index of pair. A null pair
            // leaves focus unchanged.
            if (later != null) focusPanel(rowMoving, focusList, rowMenu, rowAdding, later)
        } else pair?.let { focusPanel(rowMoving, focusList, rowMenu, rowAdding, it.second) }
    }
}
