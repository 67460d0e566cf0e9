/*
 * Compose building blocks for a retro TV guide and player: font families, an icon lookup, a bumper
 * card with rotating flavour lines, a channel details card, a striped header bar, a launcher tile
 * and a playback control bar. Almost all text goes through RText, which reads the mutable Star4000
 * and shadowed values on each call, so reassigning either restyles every label that relies on the
 * defaults. Channel visuals come from ChannelIcon, which picks a tint from the channel number and
 * an image from ICONS by the channel's icon id. None of the composables keep state; callers pass
 * the time, playback position, focus index and scale flag, and each function draws only what it is
 * given.
 */
package au.melnerix.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Text
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import java.text.SimpleDateFormat
import java.util.Date
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.ui.graphics.Brush

/**
 * The bold weight in this family maps to the star4000_ex font, and RText compares its family
 * argument against this value to choose a looser line height.
 */
val Star4000Large = FontFamily(Font(R.font.star4000), Font(R.font.star4000_ex, FontWeight.Bold))
val Star4000Small = FontFamily(Font(R.font.star4000_small))
val Star4000Extended = FontFamily(Font(R.font.star4000_extended))

// Maps a channel's `icon` id to a Material icon.
internal val ICONS: Map<String, ImageVector> = mapOf(
    "tape" to Icons.Filled.FiberManualRecord,
    "film" to Icons.Filled.Movie,
    "cartoon" to Icons.Filled.Face,
    "star" to Icons.Filled.Star,
    "scifi" to Icons.Filled.RocketLaunch,
    "comedy" to Icons.Filled.EmojiEmotions,
    "mystery" to Icons.Filled.Search,
    "classic" to Icons.Filled.Tv,
    "music" to Icons.Filled.MusicNote,
    "news" to Icons.Filled.Newspaper,
    "swords" to Icons.Filled.Shield,
    "boom" to Icons.Filled.LocalFireDepartment,
    "drama" to Icons.Filled.TheaterComedy,
    "tape2" to Icons.Filled.Videocam,
)

// ── bump text (rotating retro TV flavour lines) ─
private val BUMP_LINES = listOf(
    "Rewinding the tapes…" to "Spinning up the archive library",
    "Checking the antenna" to "Retro TV is tuning you in",
    "Anyone there? Knock knock" to "Fresh tapes incoming",
    "Loading the greatest hits" to "via archive.org",
    "Your tracking is off" to "There will only be a moment of static.",
    "One more for the road" to "There will only be a minute of static.",
)

// ── bumper card ────────────────────────────────────────────────────────────
@Composable
fun BumperCard(channel: RetroChannel?, upNext: String?, bumpIndex: Long, tvMode: Boolean) {
    // One scale factor multiplies every size in the card, so in TV mode the 14.sp main line
    // becomes 30.8.sp and the 12.dp horizontal padding becomes 26.4.dp.
    val s = if (tvMode) 2.2f else 1f
    // mod, unlike %, never gives a negative result, so any Long picks one of the six pairs:
    // bumpIndex 13 gives 1, and -1 gives 5.
    val (line1, line2) = BUMP_LINES[bumpIndex.mod(BUMP_LINES.size.toLong()).toInt()]
    Box(
        Modifier.fillMaxSize().background(Color(0xFF101A5C)),
        contentAlignment = Alignment.Center,
    ) {
        // Box draws children in order, so the scanlines sit under the bevelled text panel rather
        // than over it.
        Scanlines(0f, modifier = Modifier.fillMaxSize())
        Column(
            Modifier
                .bevel(Color(0xFF16226E))
                .padding(horizontal = 12.dp * s, vertical = 8.dp * s),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With no channel the header reads just "RETRO TV"; channel 4 gives "RETRO TV · CH 4".
            RText(
                "RETRO TV" + (channel?.let { " · CH ${it.number}" } ?: ""),
                7.sp * s,
                RetroColors.Cyan,
                family = Star4000Extended,
            )
            Spacer(Modifier.height(3.dp * s))
            RText(line1, 14.sp * s, RetroColors.Yellow, family = Star4000Large)
            RText(line2, 8.sp * s, RetroColors.Text)
            // The spacer and the up-next line appear only together, and an empty string still
            // prints the "UP NEXT · " prefix.
            if (upNext != null) {
                Spacer(Modifier.height(4.dp * s))
                RText("UP NEXT · $upNext", 8.sp * s, RetroColors.Cyan)
            }
        }
    }
}

@Composable
fun ChannelIcon(ch: RetroChannel, size: Dp) {
    // The number times 7 is wrapped into the tint list with a non-negative mod; with five tints,
    // channel 3 gives 21 mod 5 = 1.
    val tone = RetroColors.IconTints[(ch.number * 7).mod(RetroColors.IconTints.size)]
    Box(
        Modifier
            .size(size)
            .background(Color(0xFF0B0F2E), RoundedCornerShape(size * 0.22f))
            .border(1.dp, tone.copy(alpha = 0.8f), RoundedCornerShape(size * 0.22f)),
        contentAlignment = Alignment.Center,
    ) {
        // An icon id missing from ICONS falls back to the TV icon, drawn at 70% of the tile with
        // the tile's 22% corner radius.
        Image(
            ICONS[ch.icon] ?: Icons.Filled.Tv,
            contentDescription = null,
            modifier = Modifier.size(size * 0.7f),
            colorFilter = ColorFilter.tint(tone),
        )
    }
}

// ── details card ───────────────────────────────────────────────────────────
@Composable
fun DetailsCard(channel: RetroChannel, prog: RetroProg?, now: Long, modifier: Modifier) {
    Column(
        modifier
            .bevel(RetroColors.Panel)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelIcon(channel, 24.dp)
            Spacer(Modifier.width(8.dp))
            Column {
                RText(
                    channel.name.uppercase(),
                    15.sp,
                    RetroColors.Yellow,
                    family = Star4000Large,
                )
                // For example, a rewind channel yields "CH 3 · REWIND · 12 TAPES · 40 HRS";
                // without rewind that middle part is dropped.
                RText(
                    "CH ${channel.number}" +
                        (if (channel.rewind) " · REWIND" else "") +
                        " · ${channel.tapes} TAPES · ${channel.hours} HRS",
                    8.sp,
                    RetroColors.Muted,
                )
            }
        }
        RText(
            channel.blurb,
            8.sp,
            RetroColors.Text,
            modifier = Modifier.padding(top = 6.dp),
            maxLines = 3,
        )
        // A 1.dp rule in the bevel's light colour separates the channel block from the programme
        // block.
        Box(
            Modifier
                .padding(vertical = 6.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(RetroColors.BevelLight)
        )
        // Without a programme, a weighted spacer takes the leftover height so the key hint still
        // sits at the bottom of the card.
        if (prog != null) {
            val on = prog.isOn(now)
            // A programme that is on shows "NOW PLAYING"; otherwise its start and end times are
            // formatted by retroHm into a range.
            RText(
                if (on) "NOW PLAYING" else "${retroHm(prog.startsAt)} - ${retroHm(prog.endsAt)}",
                9.sp,
                RetroColors.Yellow,
                modifier = Modifier.padding(bottom = 3.dp),
                family = Star4000Small,
            )
            Row(verticalAlignment = Alignment.Bottom) {
                // weight with fill = false lets the title shrink to leave room for the year but
                // never stretch past its own width.
                RText(
                    prog.title,
                    15.sp,
                    RetroColors.Text,
                    modifier = Modifier.weight(1f, fill = false),
                    family = Star4000Large,
                    maxLines = 2,
                )
                if (prog.year != null) {
                    Spacer(Modifier.width(5.dp))
                    RText("${prog.year}", 10.sp, RetroColors.Cyan)
                }
            }
            // A blank description gets placeholder text, and weight(1f) gives this block all spare
            // height so the duration line and hint stay pinned at the bottom.
            RText(
                prog.desc.ifBlank { "No description on this tape." },
                9.sp,
                RetroColors.Text,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .weight(1f),
                maxLines = 9,
            )
            // The programme's length in milliseconds is shown through clock, followed by the
            // source credit.
            RText("${clock(prog.durationMs)} · VIA ARCHIVE.ORG", 8.sp, RetroColors.Muted)
        } else {
            Spacer(Modifier.weight(1f))
        }
        // The tune-in hint shows only while a programme is on; a null programme makes the
        // comparison false and leaves just the close hint.
        RText(
            if (prog?.isOn(now) == true) "OK TUNE IN   ·   BACK CLOSE" else "BACK CLOSE",
            9.sp,
            RetroColors.Cyan,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * The body face: the default of every RText call that omits family, read on each call.
 */
var Star4000: FontFamily = FontFamily(Font(R.font.star4000))

/**
 * The style of every RText call with withShadow left true: a hard black drop shadow.
 */
var shadowed: TextStyle = TextStyle(shadow = Shadow(Color.Black, Offset(2f, 2f)))

/**
 * Defaults give one line with the shadowed style in the current Star4000 face; line height is the
 * font size times the leading, so 15.sp in Star4000Large gets 20.25.sp and 10.sp in another face
 * gets 12.sp.
 */
@Composable
fun RText(
    text: String,
    fontSize: TextUnit,
    color: Color,
    family: FontFamily = Star4000,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    withShadow: Boolean = true,
) {
    // The large face gets a looser line height than the body face.
    val leading = if (family == Star4000Large) 1.35f else 1.2f
    // softWrap is on, so text wraps up to maxLines lines and anything beyond is cut with an ellipsis.
    Text(
        text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontFamily = family,
        lineHeight = fontSize * leading,
        overflow = TextOverflow.Ellipsis,
        softWrap = true,
        maxLines = maxLines,
        style = if (withShadow) shadowed else TextStyle.Default,
    )
}

/**
 * A 24.dp bar stacks three layers in one Box: diagonal stripes at the left, the logo and wordmark
 * over them, and tabs with a clock at the right.
 */
@Composable
fun RetroHeader(time: Long, modifier: Modifier = Modifier) {
    Box(
        modifier.fillMaxWidth().height(24.dp).background(RetroColors.Header),
        contentAlignment = Alignment.TopStart,
    ) {
    Canvas(
        Modifier.width(300.dp).fillMaxHeight(),
        onDraw = {
                var hx = 12f
                while (hx < size.width + 40f) {
                    // Each stroke runs from the top, offset right by the bar height, down to the
                    // bottom and slightly left, overshooting both edges by 6px so the 19px-wide
                    // ends fall outside the bar; strokes start at 12px and repeat every 52px until
                    // past the width plus 40px, so slanted lines still cover the right edge.
                    drawLine(Color.White, Offset(hx + size.height, -6f), Offset(hx - 6f, size.height + 6f), strokeWidth = 19f)
                    hx += 52f
                }
        }
    )
    val c = RetroColors
    Row(Modifier.padding(start = 8.dp).fillMaxHeight(), verticalAlignment = Alignment.CenterVertically,) {
        Box(Modifier.size(16.dp).background(c.Yellow, RoundedCornerShape(3.dp)), contentAlignment = Alignment.Center) {
            // The badge letter skips the shadow so it stays crisp on the small yellow square.
            RText("R", 13.sp, Color(0xFF1C0A57), Star4000Large, withShadow = false)
        }
        Spacer(Modifier.width(5.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            RText("Retro TV", 9.sp, c.Yellow)
            RText("TV Guide", 9.sp, c.Yellow)
        }
    }
    // Aligned to the Box's end, this row overlays the right side of the bar independently of the
    // stripes and logo.
    Row(Modifier.align(Alignment.CenterEnd).padding(end = 10.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically,) {
        HeaderTab("GUIDE", true)
        HeaderTab("WATCH", false)
        Spacer(Modifier.width(8.dp))
        // time is epoch milliseconds, wrapped in a Date and formatted by the shared clockFmt on
        // every recomposition.
        RText(clockFmt.format(Date(time)), 11.sp, c.Text)
    }
    }
}

@Composable
fun RetroTvTileBackground(modifier: Modifier = Modifier) {
    // The tile background is a single sky-coloured fill sized by the caller's modifier.
    Box(modifier.background(RetroColors.Sky))
}

@Composable
fun RetroTvTileText() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 150 by 92 dp screen sits inside a black bevel with a 3.dp inset, layering snow,
            // then scanlines, then a channel label in its top-right corner.
            Box(
                Modifier.size(width = 150.dp, height = 92.dp)
                    .bevel(Color.Black)
                    .padding(3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                TvSnow(Modifier.fillMaxSize(), 64, 40, false)
                Scanlines(modifier = Modifier.fillMaxSize())
                RText("CH 02", 13.sp, Color.White, Star4000Large,
                    Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
            Spacer(Modifier.height(6.dp))
            RText("RETRO TV", 34.sp, RetroColors.Yellow, Star4000Large)
        }
    }
}


/**
 * selectedIndex is matched against positions in WatchButton.entries, so it follows the enum's
 * declaration order; a value outside that range leaves no button focused.
 */
@Composable
fun WatchBottomBar(
    title: String,
    count: Int?,
    position: Long,
    duration: Long,
    paused: Boolean,
    canSkipForward: Boolean,
    selectedIndex: Int,
    modifier: Modifier,
) {
    // The E0 alpha makes the bar mostly opaque so the picture shows faintly through it.
    androidx.compose.foundation.layout.Column(
        modifier = modifier
            .background(Color(0xE0101A5C))
            .border(1.dp, RetroColors.BevelLight)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.Bottom,
        ) {
            RText(
                title,
                16.sp,
                RetroColors.Yellow,
                Star4000Large,
                Modifier.weight(1f),
            )
            // A null count hides both the number and its spacer.
            if (count != null) {
                Spacer(Modifier.width(6.dp))
                RText("$count", 10.sp, RetroColors.Cyan)
            }
            Spacer(Modifier.width(8.dp))
            RText("via archive.org", 7.sp, RetroColors.Muted)
        }
        // The progress line is drawn only for a positive duration, so zero or negative lengths
        // show no bar.
        if (duration > 0) {
            ProgressLine(
                position, duration,
                Modifier.padding(vertical = 3.dp),
            )
        }
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            WatchButton.entries.forEachIndexed { idx, btn ->
                // The pause button doubles as the play button while playback is paused
                val label = if (btn == WatchButton.Pause && paused) "PLAY" else btn.label
                // Only the skip-forward button can be disabled; it is still drawn and can still be
                // focused, only its text and icon turn muted.
                val enabled = !(btn == WatchButton.Fwd15 && !canSkipForward)
                val focused = idx == selectedIndex
                // The Spelunk button uses the gold brush while all others share the same blue
                // vertical gradient.
                val fill: Brush = if (btn == WatchButton.Spelunk) {
                    RetroColors.Gold
                } else {
                    Brush.verticalGradient(listOf(Color(0xFF2B3AB0), Color(0xFF1A2470)))
                }
                // Focus is shown only by the border, which becomes a 2.dp yellow line instead of a
                // 1.dp bevel-coloured one.
                Box(
                    modifier = Modifier
                        .background(fill)
                        .border(
                            width = if (focused) 2.dp else 1.dp,
                            color = if (focused) RetroColors.Yellow else RetroColors.BevelLight,
                        )
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    // The disabled check comes first, so the muted colour wins over the Spelunk
                    // yellow.
                    val textColor = when {
                        !enabled -> RetroColors.Muted
                        btn == WatchButton.Spelunk -> RetroColors.Yellow
                        else -> RetroColors.Text
                    }
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The rewind icon precedes its label and the fast-forward icon follows its
                        // own, both tinted with textColor so a disabled forward button mutes its
                        // icon too.
                        if (btn == WatchButton.Back15) {
                            val back = Icons.Filled.FastRewind
                            androidx.compose.foundation.Image(
                                imageVector = back,
                                contentDescription = null,
                                colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(textColor),
                                modifier = Modifier.size(11.dp),
                            )
                        }
                        RText(label, 10.sp, textColor)
                        if (btn == WatchButton.Fwd15) {
                            val fwd = Icons.Filled.FastForward
                            androidx.compose.foundation.Image(
                                imageVector = fwd,
                                contentDescription = null,
                                colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(textColor),
                                modifier = Modifier.size(11.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
