/*
 * Loads the programme listing for the channel on the guide's focused row. The Aurum and Classic
 * versions differ only in their overlay type. Each returns early unless the guide is open, the row
 * maps to a channel and a token exists. It also returns early if the detail already holds that
 * channel. Otherwise it waits 250 ms and fetches a window around OdFocus.iptvNow().
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/** EPG probe: fetch this channel only after a quarter-second dwell. */
suspend fun guideDetailAurum(
    guideChannels: List<IptvChannel>,
    token: String?,
    guideRow: MutableIntState,
    overlay: State<OverlayAurum>,
    guideDetail: MutableState<Pair<String, List<IptvProgram>>?>,
    sourceGen: MutableIntState,
) {
    val ch = guideChannels.getOrNull(guideRow.intValue)
    if (overlay.value != OverlayAurum.Guide || ch == null || token == null) return
    if (guideDetail.value?.first == ch.id) return
    delay(250)
    // Read after the wait, so a source change during the request drops the stale reply at the
    // store below.
    val gen = sourceGen.intValue
    // A failed request returns without storing anything, so the next call for this row tries
    // again.
    val r = runCatching {
        val s = OdFocus.iptvNow() - 3600
        val e = OdFocus.iptvNow() + 43200L
        IptvClient.guide(token, s, e, false, listOf(ch.id))
    }.getOrNull() ?: return
    // A reply lacking the channel stores an empty list, which still marks that channel as fetched
    // for the check above.
    if (gen == sourceGen.intValue) guideDetail.value = ch.id to (r[ch.id] ?: emptyList())
}

suspend fun guideDetailClassic(
    guideChannels: List<IptvChannel>,
    token: String?,
    guideRow: MutableIntState,
    overlay: State<OverlayClassic>,
    guideDetail: MutableState<Pair<String, List<IptvProgram>>?>,
    sourceGen: MutableIntState,
) {
    val ch = guideChannels.getOrNull(guideRow.intValue)
    if (overlay.value != OverlayClassic.Guide || ch == null || token == null) return
    if (guideDetail.value?.first == ch.id) return
    delay(250)
    val gen = sourceGen.intValue
    val r = runCatching {
        val s = OdFocus.iptvNow() - 3600
        val e = OdFocus.iptvNow() + 43200L
        IptvClient.guide(token, s, e, false, listOf(ch.id))
    }.getOrNull() ?: return
    if (gen == sourceGen.intValue) guideDetail.value = ch.id to (r[ch.id] ?: emptyList())
}
