/*
 * Renders the guide's channel grid as a lazy list of per-channel rows, each drawn by
 * GuideGridRowLambda, with a vertical live marker laid over the rows. The width left after the
 * channel column sets one scale, which both the rows and the marker use, so they line up. A keyed
 * effect keeps the focused row in view. An empty list shows a hint above an empty column.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class GuideGridContent(
    private val chanColW: Float,
    private val row: Int,
    private val channels: List<IptvChannel>,
    private val allHidden: Boolean,
    private val playingId: String,
    private val guide: Map<String, List<IptvProgram>>,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val focusT: Long,
    private val now: Long,
    private val rowH: Float,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Width in dp left for programme blocks; for example, 1200 dp with a 240 dp channel column
        // leaves 960.
        val contentW = (with(scope) { maxWidth }).value - chanColW
        // Content width split into 5400 equal steps: 960 dp gives about 0.178 dp per step, the
        // factor every time difference is multiplied by.
        val pxPerMs = contentW / 5400L
        val listState = androidx.compose.foundation.lazy.rememberLazyListState()
        // Reruns whenever the focused row or the channel count changes, and ignores out-of-range
        // rows. The focused row is placed three items below the top, so row 5 scrolls to item 2
        // and row 1 to item 0.
        androidx.compose.runtime.LaunchedEffect(row, channels.size) {
            if (row < 0 || row >= channels.size) return@LaunchedEffect
            val target = (row - 3).coerceAtLeast(0)
            // Skips the scroll when the list already starts at the target item, so repeated runs
            // do not jump.
            if (listState.firstVisibleItemIndex == target) return@LaunchedEffect
            listState.scrollToItem(target)
        }
        if (channels.isEmpty()) {
            // The hint depends on allHidden, and the LazyColumn below is still composed, with no
            // items.
            Text(
                if (allHidden)
                    "All categories are hidden. Open Settings → Categories."
                else
                    "Nothing on right now. Try the guide.",
                style = AurumType.body,
                color = AurumColors.inkMuted,
            )
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Channel ids are the item keys, so each id must be unique in the list, because
            // Compose rejects duplicate keys.
            itemsIndexed(channels, key = { _, c -> c.id }) { idx, ch ->
                GuideGridRowLambda(channels,
                    row,
                    rowH,
                    chanColW,
                    contentW,
                    playingId,
                    guide,
                    windowStart,
                    windowEnd,
                    focusT,
                    now,
                    pxPerMs).safeInvoke(idx,
                    ch)
            }
        }
        // Live "now" marker, only while the current time lies inside the visible window
        if (now in windowStart..<windowEnd) {
            // Uses the same origin and scale as the rows: a 0.2 scale with now 1000 past
            // windowStart puts the line at chanColW + 200 dp.
            val x = chanColW + (now - windowStart) * pxPerMs
            Box(Modifier
                .offset(x = x.dp)
                .width(1.5.dp)
                .fillMaxHeight()
                .background(AurumColors.live))
        }
    }
}
