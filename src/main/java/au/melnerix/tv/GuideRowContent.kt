/*
 * Draws one channel row of the programme guide in two visual styles, each a fixed-width channel
 * cell followed by a timeline box of width timelineW. Both styles look up the channel's programmes
 * in guide by id, keep those overlapping the window from winStart to winEnd, clamp each to that
 * window and place it by an offset and width scaled by pxPerSec from winStart. Focus, aired and
 * current-programme state all come from comparing focusT and now against each programme's
 * half-open start-to-end span, so a programme is already past at its own end time. A row with no
 * overlapping programmes gets one placeholder cell filling the timeline.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Guide row content ─────────────────────────────────────────────────────

@Composable
private fun GuideRowContent(
    item: IptvChannel, rowH: Dp, chanColW: Dp, timelineW: Dp,
    isSelRow: Boolean, playingId: String?,
    guide: Map<String, List<IptvProgram>>, winStart: Long, winEnd: Long,
    focusT: Long, now: Long, pxPerSec: Float,
) {
    // Compares this channel against the playing id to pick the name colour.
    val isPlaying = item.id == playingId
    Row(modifier = Modifier.height(rowH).fillMaxWidth().padding(vertical = 1.dp)) {

        // ── Channel cell ──────────────────────────────────────────
        Row(
            modifier = Modifier
                .width(chanColW)
                .fillMaxHeight()
                .padding(end = 1.5.dp)
                .background(AurumColors.surface200, RoundedCornerShape(AurumRadius.radiusSm))
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // padStart(3) pads short numbers with leading spaces, so 7 becomes two spaces then 7,
            // while 1234 is left as is.
            Text(
                item.num.toString().padStart(3),
                style = AurumType.caption,
                color = AurumColors.inkMuted,
            )
            Text(
                item.display, style = AurumType.label,
                color = if (isPlaying) AurumColors.gold else AurumColors.ink,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }

        // ── Programme row ──────────────────────────────────────────
        Box(
            modifier = Modifier.width(timelineW).fillMaxHeight(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Strict comparisons drop programmes that only touch the window, so one ending exactly
            // at winStart or starting exactly at winEnd is not drawn. A channel id missing from
            // guide gives an empty list through orEmpty.
            val rowProgs = guide[item.id].orEmpty().filter { it.end > winStart && it.start < winEnd }
            if (rowProgs.isEmpty()) {
                // The placeholder is focused whenever the row is selected, and its compact flag
                // follows the whole timeline width rather than a programme's width.
                GuideCell("Guide unavailable", focused = isSelRow, aired = false,
                    modifier = Modifier.fillMaxSize(), compact = timelineW <= 300.dp)
            } else {
                for (pg in rowProgs) {
                    // Clamping to the window keeps each cell inside the timeline. Example:
                    // winStart 1000, winEnd 2500, a programme from 900 to 2800 and pxPerSec 0.2
                    // give left 1000, right 2500, woff 0 dp and wdur 300 dp, which counts as
                    // compact because the test is inclusive.
                    val left   = maxOf(pg.start, winStart)
                    val right  = minOf(pg.end, winEnd)
                    val woff   = ((left - winStart) * pxPerSec).dp
                    val wdur   = ((right - left) * pxPerSec).dp
                    // focused needs both the selected row and focusT inside the half-open span, so
                    // at a boundary time only the programme starting there is focused; aired turns
                    // true at pg.end itself.
                    GuideCell(
                        title   = pg.title,
                        focused = isSelRow && focusT in pg.start until pg.end,
                        aired   = now >= pg.end,
                        timeRange = "${hm(pg.start)} – ${hm(pg.end)}",
                        catchup = now in pg.start until pg.end,
                        compact = wdur <= 300.dp,
                        modifier = Modifier
                            .offset(woff)
                            .width(wdur)
                            .fillMaxHeight(),
                    )
                }
            }
        }
    }
}

// ── Classic guide row content ─────────────────────────────────────────────

@Composable
private fun ClassicGuideRowContent(
    item: IptvChannel, rowH: Dp, chanColW: Dp, timelineW: Dp,
    isSelRow: Boolean, playingId: String?,
    guide: Map<String, List<IptvProgram>>, winStart: Long, winEnd: Long,
    focusT: Long, now: Long, pxPerSec: Float,
) {
    val isPlaying = item.id == playingId
    // Same layout as GuideRowContent with wider vertical padding; the channel cell background
    // switches to the focus colour when the row is selected.
    Row(modifier = Modifier.height(rowH).fillMaxWidth().padding(vertical = 2.dp)) {

        // ── Channel cell ──────────────────────────────────────────
        Row(
            modifier = Modifier
                .width(chanColW)
                .fillMaxHeight()
                .padding(end = 4.dp)
                .background(
                    if (isSelRow) Relay.tileFocusBg else Relay.bg.copy(alpha = 0.6f),
                    RoundedCornerShape(4.dp),
                )
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 44 dp number column keeps the logos and names of all rows aligned whatever
            // the digit count.
            Text(
                item.num.toString(),
                modifier = Modifier.width(44.dp),
                color = if (isPlaying) Relay.accent300 else Relay.textAlpha(55),
                fontSize = 15.sp,
                fontFamily = RelayHeading,
            )
            LogoChip(item, 48.dp, 32.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                item.display,
                modifier = Modifier.scrollIf(isSelRow),
                color = if (isPlaying) Relay.accent300 else Relay.text,
                fontSize = 15.sp,
                fontFamily = RelayBody,
                maxLines = 1,
                // the selected row scrolls its name, so it is clipped rather than ellipsized
                overflow = if (isSelRow) TextOverflow.Clip else TextOverflow.Ellipsis,
            )
        }

        // ── Programme row ──────────────────────────────────────────
        Box(
            modifier = Modifier.width(timelineW).fillMaxHeight().clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Same overlap filter and clamping as GuideRowContent; this box clips to its bounds,
            // so anything drawn past timelineW is cut off.
            val rowProgs = guide[item.id].orEmpty().filter { it.end > winStart && it.start < winEnd }
            if (rowProgs.isEmpty()) {
                // Positional arguments: the title, focused when the row is selected, not aired,
                // then the full-size modifier.
                GuideCell("No information", isSelRow, false, Modifier.fillMaxSize())
            } else {
                for (pg in rowProgs) {
                    val left   = maxOf(pg.start, winStart)
                    val right  = minOf(pg.end, winEnd)
                    // The trailing argument is true only for the programme airing at now, the same
                    // test the other style passes as catchup; no time range or compact flag is
                    // passed here.
                    GuideCell(
                        pg.title,
                        isSelRow && focusT in pg.start until pg.end,
                        now >= pg.end,
                        Modifier
                            .offset(((left - winStart) * pxPerSec).dp)
                            .width(((right - left) * pxPerSec).dp)
                            .fillMaxHeight(),
                        now in pg.start until pg.end,
                    )
                }
            }
        }
    }
}
