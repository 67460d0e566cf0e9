package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Guide grid: a time header over the channel rows, each row laying its programme cells
// out along the time axis at 2.5 dp per minute.
@Composable
fun GuideGrid(
    channels: List<RetroChannel>,
    start: Int,
    selCh: Int,
    focus: RetroProg?,
    tuned: Int,
    windowStart: Long,
    spare: Long,
    modifier: Modifier,
) {
    Column(modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(18.dp)
                .background(RetroColors.TimeHeader),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RText(
                "CHANNEL",
                9.sp,
                RetroColors.Yellow,
                modifier = Modifier
                    .width(150.dp)
                    .padding(start = 6.dp),
            )
            Box(
                Modifier
                    .width(538.dp)
                    .fillMaxHeight()
                    .clipToBounds(),
            ) {
                var t = windowStart
                // Hour labels only appear when windowStart is a multiple of 30 minutes in epoch
                // time, because t steps by 30 minutes from windowStart and must land exactly on an
                // hour. If GRID_WINDOW_MS is 0 the loop never runs and the header stays blank.
                while (t < windowStart + GRID_WINDOW_MS) {
                    val atHour = t % 3_600_000L == 0L
                    if (atHour || t == windowStart) {
                        // Position uses the same 2.5 dp per minute as the cells, plus 8 dp. A
                        // label 30 minutes in sits at 75 + 8 = 83 dp.
                        RText(
                            retroHm(t),
                            10.sp,
                            RetroColors.Yellow,
                            modifier = Modifier.offset(x = ((t - windowStart) / 60_000f * 2.5f + 8).dp, y = 2.dp),
                        )
                    }
                    t += 30 * 60_000L
                }
            }
        }
        // The rows take the height left under the 18 dp header, and a partly visible row is
        // clipped.
        Box(Modifier.fillMaxWidth().weight(1f).clipToBounds()) {
            Column {
                // At most 8 rows are drawn from start, and minOf keeps the last index inside the
                // list. A start at or past the end draws nothing. start must not be negative.
                val end = minOf(channels.size, start + 8)
                for (idx in start until end) {
                    val ch = channels[idx]
                    val isSel = idx == selCh
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(33.dp)
                            .background(
                                if (idx % 2 == 0) {
                                    RetroColors.Row
                                } else {
                                    RetroColors.RowAlt
                                },
                            )
                            .then(
                                if (isSel) {
                                    Modifier.border(
                                        1.dp,
                                        RetroColors.Yellow,
                                    )
                                } else {
                                    Modifier
                                },
                            ),
                    ) {
                        // The tuned channel is marked on the label column only, independent of the
                        // selection border.
                        Row(
                            Modifier
                                .width(150.dp)
                                .fillMaxHeight()
                                .then(
                                    if (idx == tuned) {
                                        Modifier.background(
                                            RetroColors.Tuned,
                                        )
                                    } else {
                                        Modifier
                                    },
                                ).padding(start = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // padStart(2) right-aligns single-digit numbers. Three-digit numbers
                            // drop to 17 sp to fit the 32 dp slot.
                            RText(
                                "${ch.number}".padStart(2),
                                if (ch.number >=
                                    100
                                ) {
                                    17.sp
                                } else {
                                    22.sp
                                },
                                RetroColors.Yellow,
                                family = Star4000Large,
                                modifier = Modifier.width(32.dp),
                            )
                            ChannelIcon(ch, 17.dp)
                            Spacer(Modifier.width(4.dp))
                            Column {
                                RText(ch.name.uppercase(), 10.sp, RetroColors.Yellow)
                                if (ch.rewind) {
                                    RewindBadge()
                                }
                            }
                        }
                        // 538 dp matches the header track, so cells line up with the time labels.
                        Box(Modifier.width(538.dp).fillMaxHeight().clipToBounds()) {
                            // A ready channel with no programmes shows an empty string. Otherwise
                            // the antenna message stands in until data arrives.
                            if (ch.programmes.isEmpty()) {
                                RText(
                                    if (ch.ready) {
                                        ""
                                    } else {
                                        "ADJUSTING THE ANTENNA..."
                                    },
                                    9.sp,
                                    RetroColors.Muted,
                                    modifier = Modifier.align(Alignment.CenterStart).padding(start = 8.dp),
                                )
                            }
                            for (p in ch.programmes) {
                                // The window is half-open. A programme ending exactly at
                                // windowStart, or starting exactly at the window end, is skipped.
                                if (p.endsAt <= windowStart || p.startsAt >= windowStart + GRID_WINDOW_MS) {
                                    continue
                                }
                                // The cell is clipped to the 538 dp track. A programme that began
                                // 20 minutes before the window and ends 40 minutes into it gives
                                // left 0, right 100 and w 100.
                                val left = maxOf(0f, (p.startsAt - windowStart) / 60_000f * 2.5f)
                                val right = minOf(
                                    538f,
                                    (p.endsAt - windowStart) / 60_000f * 2.5f,
                                )
                                val w = right - left
                                // Slivers of 0.5 dp or less (12 seconds) are dropped rather than
                                // drawn as a line.
                                if (w <= 0.5f) {
                                    continue
                                }
                                // The focus highlight applies only on the selected row, with the
                                // programme matched to focus by ==.
                                val onThis = isSel && p == focus
                                Box(
                                    Modifier
                                        .offset(x = left.dp)
                                        .width(w.dp)
                                        .fillMaxHeight()
                                        .padding(top = 1.dp, end = 1.dp, bottom = 1.dp)
                                        .background(
                                            if (onThis) {
                                                RetroColors.CellFocus
                                            } else {
                                                RetroColors.Cell
                                            },
                                        ).then(
                                            if (onThis) {
                                                Modifier.border(
                                                    2.dp,
                                                    RetroColors.Yellow,
                                                )
                                            } else {
                                                Modifier
                                            },
                                        ).padding(horizontal = 4.dp, vertical = 2.dp),
                                ) {
                                    // Cells narrower than 20 dp stay empty.
                                    if (w >= 20f) {
                                        Column {
                                            Row(verticalAlignment = Alignment.Bottom) {
                                                // weight with fill = false lets a long title shrink
                                                // so the year beside it stays visible.
                                                RText(
                                                    p.title,
                                                    10.sp,
                                                    RetroColors.Text,
                                                    modifier = Modifier.weight(
                                                        1f,
                                                        fill = false,
                                                    ),
                                                )
                                                if (w >= 120f) {
                                                    p.year?.let {
                                                        Spacer(Modifier.width(3.dp))
                                                        RText(
                                                            it.toString(),
                                                            7.sp,
                                                            RetroColors.Muted,
                                                            family = Star4000Small,
                                                        )
                                                    }
                                                }
                                            }
                                            // The duration needs 45 dp (18 minutes) and the year
                                            // needs 120 dp (48 minutes). Text space is w minus 9
                                            // dp of padding.
                                            if (w >= 45f) {
                                                RText(
                                                    clock(p.durationMs),
                                                    8.sp,
                                                    RetroColors.Muted,
                                                    family = Star4000Small,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Must be assigned before GuideGrid composes, or reading it throws.
 */
lateinit var Star4000Large: FontListFontFamily

lateinit var Star4000Small: FontListFontFamily

/**
 * Must be set to the window length before composing. At 0 no programme passes the window test.
 */
var GRID_WINDOW_MS: Long = 0L
