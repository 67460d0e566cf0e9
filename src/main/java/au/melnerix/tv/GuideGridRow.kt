/*
 * Renders the guide grid's scrolling body and a vertical "now" marker on top of it. The width left
 * after the channel column becomes the timeline, and a single dp-per-millisecond scale from it is
 * used both by the rows and by the marker's position. The row list follows the focused row by
 * scrolling whenever row changes.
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Guide grid body, laid out inside a BoxWithConstraints.
 */
class GuideGridRow(
    private val chanColW: Float,
    private val row: Int,
    private val channels: List<IptvChannel>,
    private val playingId: String?,
    private val guide: Map<String, List<IptvProgram>>,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val focusT: Long,
    private val now: Long,
    private val rowH: Float,
) {
    @Composable
    operator fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        // Timeline width in dp: the full width of the constraints minus the channel column.
        val dens = scope.maxWidth.value - chanColW
                    // Maps the timeline width onto 5400 milliseconds; with dens 1080 this gives
                    // 0.2 dp per ms, and windowEnd plays no part in the scale.
                    val pxPerMs = dens / 5400L
                    // One LazyListState for the whole grid; it follows the focused row.
                    val vState = rememberLazyListState()
                    // Keyed on row, so the scroll re-runs only when the focused row changes, not
                    // on every recomposition.
                    LaunchedEffect(row) { scrollToRow(vState, row) }
                    LazyColumn(Modifier.fillMaxSize(), state = vState) {
                        guideRows(
                            channels = channels,
                            focusIdx = row,
                            rowH = rowH,
                            chanColW = chanColW,
                            dens = dens,
                            playingId = playingId,
                            guide = guide,
                            windowStart = windowStart,
                            windowEnd = windowEnd,
                            focusTime = focusT,
                            now = now,
                            pxPerMs = pxPerMs,
                        )
                    }
                    // NOW line (vertical accent) — only while "now" is in the window.
                    if (now in windowStart until windowEnd)
                        // Declared after the LazyColumn, so it draws over the rows; for example
                        // chanColW 200, pxPerMs 0.2 and now 2700 ms past windowStart place it at
                        // 740 dp.
                        Box(Modifier.offset(x = (chanColW + (now - windowStart) * pxPerMs).dp)
                            .width(2.dp).fillMaxHeight()
                            .background(Relay.accent300.copy(0.45f)))
    }
}
