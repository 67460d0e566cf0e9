/*
 * Draws the retro TV screens in Compose: the channel guide grid, header tabs, the info panel, the
 * overlay over the picture, the channel strip, a progress line and the watch bar. GuideGrid and
 * the programme cells share one time axis: a 538 dp track at 2.5 dp per minute, with
 * GRID_WINDOW_MS as its length in milliseconds, so cell offsets and header labels line up. Times
 * are turned into text by the shared clockFmt and hmFmt formatters (through retroHm) and by clock
 * for lengths of time. Each composable reads only its parameters and these top-level values, so
 * callers own all state and recompose with new values.
 */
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
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.graphics.Brush
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
    // The header is a fixed 18 dp row; the channel rows take the rest of the height through
    // weight(1f) below.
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
            // Its 538 dp width matches the programme track below, so header labels sit over the
            // same minutes as the cells.
            Box(
                Modifier
                    .width(538.dp)
                    .fillMaxHeight()
                    .clipToBounds(),
            ) {
                // Steps in half hours from windowStart, which gives 8 steps (0 to 210 minutes)
                // inside the 215.2 minute window.
                var t = windowStart
                while (t < windowStart + GRID_WINDOW_MS) {
                    // Tests for whole hours of epoch time, so hour labels only appear when
                    // windowStart lies on a half-hour step from such an hour; the first step is
                    // always labelled.
                    val atHour = t % 3_600_000L == 0L
                    if (atHour || t == windowStart) {
                        // The x offset is minutes from the window start times 2.5 dp, plus 8 dp; a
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
        // Clipping keeps rows and cells from drawing outside the area below the header.
        Box(Modifier.fillMaxWidth().weight(1f).clipToBounds()) {
            Column {
                // Shows at most 8 channels from start on, clamped to the list size; a start at or
                // past the end shows no rows.
                val end = minOf(channels.size, start + 8)
                for (idx in start until end) {
                    val ch = channels[idx]
                    // Comparison uses the absolute channel index, so selection and tuning still
                    // match while start scrolls.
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
                            // The number is padded to two characters, so 7 reads " 7"; three-digit
                            // numbers drop to 17 sp to fit the 32 dp width.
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
                        Box(Modifier.width(538.dp).fillMaxHeight().clipToBounds()) {
                            // With no programmes, a ready channel shows blank text and any other
                            // shows the antenna message.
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
                                // Skips programmes that end at or before the window start or start
                                // at or after its end, so only overlapping ones are drawn.
                                if (p.endsAt <= windowStart || p.startsAt >= windowStart + GRID_WINDOW_MS) {
                                    continue
                                }
                                // Both edges are clamped to the 0 to 538 dp track; a 60 minute
                                // programme starting 10 minutes before the window gives left 0 and
                                // right 50 × 2.5 = 125 dp.
                                val left = maxOf(0f, (p.startsAt - windowStart) / 60_000f * 2.5f)
                                val right = minOf(
                                    538f,
                                    (p.endsAt - windowStart) / 60_000f * 2.5f,
                                )
                                val w = right - left
                                // Slivers of half a dp or less, left after clamping, are not
                                // drawn.
                                if (w <= 0.5f) {
                                    continue
                                }
                                // Only the focused programme on the selected row gets the focus
                                // fill and the 2 dp yellow border.
                                val onThis = isSel && p == focus
                                // Each cell is offset from the start of the track instead of
                                // following the previous cell, so gaps in the schedule stay as
                                // empty space.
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
                                                RText(
                                                    p.title,
                                                    10.sp,
                                                    RetroColors.Text,
                                                    modifier = Modifier.weight(
                                                        1f,
                                                        fill = false,
                                                    ),
                                                )
                                                // The year needs 120 dp, the duration below needs 45
                                                // dp, and the title alone needs 20 dp; the 125 dp
                                                // cell in the example shows all three.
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
 * The window length: the 538 dp track at 2.5 dp per minute (215 minutes). At 0 no programme
 * passes the window test.
 */
var GRID_WINDOW_MS: Long = (538 / 2.5 * 60_000).toLong()

// A bevelled header tab; the selected tab is drawn orange with a yellow label.
@Composable
fun HeaderTab(text: String, selected: Boolean) {
    // Only the fill and the label colour change with selection; border and padding are the same in
    // both states.
    Box(
        modifier = Modifier
            .background(if (selected) Color(0xFFC76500) else Color(0xFF0B0F2E))
            .border(1.dp, RetroColors.BevelLight)
            .padding(horizontal = 5.dp, vertical = 1.dp)
    ) { RText(text, fontSize = 9.sp, color = if (selected) RetroColors.Yellow else RetroColors.Text) }
}

/**
 * The info panel — channel + programme + "up next", with the action bar.
 * [channel]=null leaves the panel empty.
 */
@Composable
fun InfoPanel(
    channel: RetroChannel?,
    prog: RetroProg?,
    upNext: List<RetroProg>,
    now: Long,
    preview: Boolean,
    modifier: Modifier,
) {
    // Returning from the Column lambda when there is no channel emits the padded but empty column.
    Column(modifier = modifier.padding(horizontal = 8.dp, vertical = 5.dp)) {
        if (channel == null) return@Column
        // ---- channel row ----
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelIcon(channel, 18.dp)
            Spacer(Modifier.width(6.dp))
            Column(Modifier.weight(1f)) {
                RText(channel.name.uppercase(), 12.sp, RetroColors.Yellow, Star4000Large)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (channel.rewind) {
                        RewindBadge()
                        Spacer(Modifier.width(3.dp))
                    }
                    RText("CH ${channel.number}", 8.sp, RetroColors.Text)
                }
            }
            // In preview the panel shows a hint to tune in; otherwise it shows a small live
            // marker.
            if (preview) {
                RText("PREVIEW " + "·" + " OK TO TUNE", 7.sp, RetroColors.Cyan)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(4.dp)
                            .background(RetroColors.Live, RectangleShape)
                    )
                    Spacer(Modifier.width(3.dp))
                    RText("LIVE", 9.sp, RetroColors.Text)
                }
            }
        }
        RText(
            channel.blurb, 7.sp, RetroColors.Muted,
            modifier = Modifier.padding(top = 2.dp),
            maxLines = 2,
        )
        // A 1 dp rule between the channel section and the programme section.
        Box(
            Modifier
                .padding(vertical = 3.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(RetroColors.BevelLight, RectangleShape)
        )

        // ---- programme ----
        if (prog == null) {
            // With no programme the panel stops here, so the up-next list and the action bar are
            // not drawn either.
            RText(
                if (channel.ready) "" else "ADJUSTING THE ANTENNA...",
                9.sp, RetroColors.Muted
            )
            return@Column
        }

        // Whether the programme is on at now decides the heading, whether a progress line or a
        // time range is shown, and the action label.
        val onNow: Boolean = prog.isOn(now)
        val nowLabel: String = if (onNow) "NOW PLAYING" else "LATER · ${retroHm(prog.startsAt)}"
        RText(nowLabel, 8.sp, RetroColors.Yellow, Star4000Small,
            modifier = Modifier.padding(bottom = 2.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            RText(prog.title, 13.sp, RetroColors.Text, Star4000Large,
                modifier = Modifier.weight(1f, fill = false))
            val year: Int? = prog.year
            if (year != null) {
                Spacer(Modifier.width(4.dp))
                RText(year.toString(), 8.sp, RetroColors.Cyan)
            }
        }
        // Fixed-height description band; a blank description is replaced
        // by a single space.
        RText(
            prog.desc.ifBlank { " " },
            7.sp, RetroColors.Text,
            modifier = Modifier.padding(top = 1.dp).height(17.dp),
            maxLines = 2,
        )

        if (onNow) {
            // The elapsed time is now minus the start; ProgressLine clamps the bar fraction
            // itself.
            ProgressLine(
                elapsedMs = now - prog.startsAt, totalMs = prog.durationMs,
                modifier = Modifier.padding(top = 2.dp)
            )
        } else {
            // A later programme shows its range and length, e.g. "8:00 PM - 9:30 PM · " followed
            // by clock of 90 minutes.
            RText(
                "${retroHm(prog.startsAt)} - ${retroHm(prog.endsAt)} · " +
                        clock(prog.durationMs),
                8.sp, RetroColors.Text,
                modifier = Modifier.padding(top = 2.dp)
            )
        }

        if (upNext.isNotEmpty()) {
            RText(
                "UP NEXT", 8.sp, RetroColors.Yellow, Star4000Small,
                modifier = Modifier.padding(top = 3.dp)
            )
            // Shows only the first two entries of upNext, in list order.
            for (nextProg: RetroProg in upNext.take(2)) {
                Row {
                    RText(
                        retroHm(nextProg.startsAt), 8.sp, RetroColors.Yellow,
                        modifier = Modifier.width(48.dp)
                    )
                    RText(nextProg.title, 8.sp, RetroColors.Text)
                }
            }
        }

        // The weighted spacer pushes the action bar to the bottom of the panel.
        Spacer(Modifier.weight(1f))

        // ---- action bar ----
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .background(RetroColors.Gold, RectangleShape)
                    .border(1.dp, RetroColors.BevelLight, RectangleShape)
                    .padding(horizontal = 7.dp, vertical = 1.dp)
            ) {
                // A programme that is on reads WATCH when not in preview and TUNE IN in preview;
                // one that is not on reads DETAILS in both cases.
                val label: String =
                    if (onNow && !preview) "OK  WATCH"
                    else if (onNow) "OK  TUNE IN"
                    else "OK  DETAILS"
                RText(label, 9.sp, RetroColors.Yellow)
            }
            Box(
                Modifier
                    .background(Color(0xFF2B3AB0), RectangleShape)
                    .border(
                        1.dp, RetroColors.BevelLight,
                        RectangleShape
                    )
                    .padding(horizontal = 7.dp, vertical = 1.dp)
            ) {
                RText("INFO  ABOUT THIS TAPE", 9.sp, RetroColors.Text)
            }
        }
    }
}

/**
 * Overlay drawn over the picture: optional snow, then either the "NO SIGNAL" panel (with
 * [programTitle] as its message) or the tuning slate while loading, and [loadingTitle] in the
 * top-end corner. Everything is scaled up when [isPremium] is set.
 */
@Composable
fun BoxScope.PictureCover(
    channel: RetroChannel?,
    isNoSignal: Boolean,
    isLoading: Boolean,
    programTitle: String?,
    isPremium: Boolean,
    loadingTitle: String?,
    loadingSynopsis: String? = null,
) {
    // Every text size, gap and padding below is multiplied by scale, so 17 sp becomes 37.4 sp when
    // isPremium is set.
    val scale = if (isPremium) 2.2f else 1f
    // Snow and scanlines depend only on isNoSignal, not on programTitle, so each can be shown
    // without the other.
    if (isNoSignal) {
        TvSnow(Modifier.fillMaxSize())
        Scanlines(modifier = Modifier.fillMaxSize())
    }
    // A non-null programTitle shows the no-signal panel and takes precedence over the loading
    // slate.
    if (programTitle != null) {
        Box(Modifier.fillMaxSize().background(Color(0xFF0E1440)), contentAlignment = Alignment.Center) {
            Scanlines(modifier = Modifier.fillMaxSize())
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                RText("NO SIGNAL", (17 * scale).sp, RetroColors.Yellow, Star4000Large)
                Spacer(Modifier.height((3 * scale).dp))
                RText(programTitle, (8 * scale).sp, RetroColors.Text, maxLines = 2)
                RText("CH+ / CH- TO CHANGE CHANNEL", (7 * scale).sp, RetroColors.Muted)
                // The channel line is only added when a channel is known.
                if (channel != null) {
                    RText(
                        "CH ${channel.number} \u00b7 ${channel.name.uppercase()}",
                        (7 * scale).sp,
                        RetroColors.Muted,
                    )
                }
            }
        }
    } else if (isLoading) {
        // The tuning slate is drawn only when loading and no no-signal panel is shown.
        TuningSlate(channel, loadingSynopsis, scale)
    }
    // The corner title is drawn last, over the panel or slate, whenever it is non-null, whatever
    // the loading state.
    if (loadingTitle != null) {
        RText(
            loadingTitle,
            (22 * scale).sp,
            Color.White,
            Star4000Large,
            Modifier.align(Alignment.TopEnd).padding(top = (5 * scale).dp, end = (7 * scale).dp),
        )
    }
}

/** Channel strip: down/up buttons around the channel number, with the brand label at the end. */
@Composable
fun PreviewStrip(channel: RetroChannel?, modifier: Modifier) {
    // Without a channel the number reads "CH --".
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        StripButton(Icons.Filled.ArrowDropDown)
        Spacer(Modifier.width(5.dp))
        RText("CH ${channel?.number ?: "--"}", 13.sp, RetroColors.Text, Star4000Large)
        Spacer(Modifier.width(5.dp))
        StripButton(Icons.Filled.ArrowDropUp)
        // The weighted spacer pushes the label to the end of the row, 30 dp in from the edge.
        Spacer(Modifier.weight(1f))
        RText("ACME CLASSIC", 6.sp, RetroColors.Yellow, Star4000Extended)
        Spacer(Modifier.width(30.dp))
    }
}

/** Elapsed time, a thin 4dp progress track, then remaining time. */
@Composable
fun ProgressLine(elapsedMs: Long, totalMs: Long, modifier: Modifier = Modifier, textSize: TextUnit = 9.sp) {
    // A zero or negative total gives an empty bar rather than dividing by zero; 15 of 60 minutes
    // gives 0.25.
    val fraction = if (totalMs > 0) (elapsedMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        RText(clock(elapsedMs), textSize, RetroColors.Text)
        Spacer(Modifier.width(5.dp))
        // The outer box is the dark track and the inner box fills the fraction of its width.
        Box(Modifier.weight(1f).height(4.dp).background(Color(0xFF0B0F2E))) {
            Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(RetroColors.Yellow))
        }
        Spacer(Modifier.width(5.dp))
        // The remaining time is not clamped, so past the end it is negative and left to clock to
        // show.
        RText(clock(totalMs - elapsedMs), textSize, RetroColors.Text)
    }
}

/**
 * The clock of the header and the watch bar (h:mm:ss AM), and the guide's times (h:mm AM).
 */
var clockFmt: SimpleDateFormat = SimpleDateFormat("h:mm:ss a", Locale.US)

/**
 * Neither formatter sets a time zone, so both format in the default time zone of the JVM.
 */
var hmFmt: SimpleDateFormat = SimpleDateFormat("h:mm a", Locale.US)

/**
 * Draws a bevelled frame: a 1 dp dark edge, then a 3 dp light-to-dark gradient ring, then the base
 * fill, since each padding insets the next background and leaves content 4 dp in.
 */
fun Modifier.bevel(
    base: Color,
): Modifier = this
.background(RetroColors.BevelDark)
.padding(1.dp)
.background(Brush.linearGradient(listOf(RetroColors.BevelLight, RetroColors.BevelDark)))
.padding(3.dp)
.background(base)

/**
 * Formats an epoch time in ms with hmFmt, e.g. "9:30 PM".
 */
fun retroHm(ms: Long): String = hmFmt.format(Date(ms))

/** A length of time in ms as m:ss, or h:mm:ss from an hour on; below zero reads 0:00. */
fun clock(ms: Long): String = calmClock(ms / 1000)

/**
 * Builds the bar shown while watching: channel number, icon and name, the now-playing title, a
 * live or behind-live label, and the wall clock from nowMs formatted with clockFmt. Less than 5
 * seconds behind counts as live; 90,000 ms behind reads "-1:30 BEHIND LIVE". Without a channel the
 * number reads "CH --" and the name and icon are left out.
 */
@Composable
fun WatchTopBar(ch: RetroChannel?, title: String, nowMs: Long, behindMs: Long, modifier: Modifier) {
    Row(
        (modifier)
            .background(Color(0xE0101A5C))
            .border(1.dp, RetroColors.BevelLight)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RText("CH ${ch?.number ?: "--"}", 16.sp, RetroColors.Text, Star4000Large)
        Spacer(Modifier.width(8.dp))
        if (ch != null) { ChannelIcon(ch, 18.dp); Spacer(Modifier.width(6.dp)) }
        RText(ch?.name?.uppercase() ?: "", 12.sp, RetroColors.Yellow, Star4000Large)
        Spacer(Modifier.width(10.dp))
        // Now-playing title fills the remaining width
        RText("NOW: $title", 10.sp, RetroColors.Text, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        if (behindMs < 5000) {
            Box(Modifier.size(5.dp).background(RetroColors.Live))
            Spacer(Modifier.width(3.dp))
            RText("LIVE", 11.sp, RetroColors.Text)
        } else {
            RText("-${clock(behindMs)} BEHIND LIVE", 9.sp, RetroColors.Cyan)
        }
        Spacer(Modifier.width(10.dp))
        RText(clockFmt.format(Date(nowMs)), 10.sp, RetroColors.Text)
    }
}
