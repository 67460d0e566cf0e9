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

/**
 * Text set in FontWeight.Bold with this family resolves to the star4000_ex file.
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
    // Every dp and sp below is multiplied by this factor, so TV mode enlarges the whole card 2.2×.
    val s = if (tvMode) 2.2f else 1f
    val (line1, line2) = BUMP_LINES[bumpIndex.mod(BUMP_LINES.size.toLong()).toInt()]
    Box(
        Modifier.fillMaxSize().background(Color(0xFF101A5C)),
        contentAlignment = Alignment.Center,
    ) {
        // Box draws its children in order, so the scanlines sit beneath the card rather than over
        // it.
        Scanlines(0f, modifier = Modifier.fillMaxSize())
        Column(
            Modifier
                .bevel(Color(0xFF16226E))
                .padding(horizontal = 12.dp * s, vertical = 8.dp * s),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With no channel, the header reads just "RETRO TV".
            RText(
                "RETRO TV" + (channel?.let { " · CH ${it.number}" } ?: ""),
                7.sp * s,
                RetroColors.Cyan,
                font = Star4000Extended,
            )
            Spacer(Modifier.height(3.dp * s))
            RText(line1, 14.sp * s, RetroColors.Yellow, font = Star4000Large)
            RText(line2, 8.sp * s, RetroColors.Text)
            // An empty string still shows the "UP NEXT · " line. Only null hides it.
            if (upNext != null) {
                Spacer(Modifier.height(4.dp * s))
                RText("UP NEXT · $upNext", 8.sp * s, RetroColors.Cyan)
            }
        }
    }
}

@Composable
fun ChannelIcon(ch: RetroChannel, size: Dp) {
    // mod keeps the index non-negative even if number * 7 is negative or overflows Int. The step
    // of 7 spreads neighbouring channels across the palette. With five tints, channels 1, 2 and 3
    // get tints 2, 4 and 1.
    val tone = RetroColors.IconTints[(ch.number * 7).mod(RetroColors.IconTints.size)]
    Box(
        Modifier
            .size(size)
            .background(Color(0xFF0B0F2E), RoundedCornerShape(size * 0.22f))
            .border(1.dp, tone.copy(alpha = 0.8f), RoundedCornerShape(size * 0.22f)),
        contentAlignment = Alignment.Center,
    ) {
        // An icon id that is absent from ICONS falls back to the TV icon.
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
                    font = Star4000Large,
                )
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
        Box(
            Modifier
                .padding(vertical = 6.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(RetroColors.BevelLight)
        )
        if (prog != null) {
            val on = prog.isOn(now)
            // A programme that is not on air shows its start and end times instead.
            RText(
                if (on) "NOW PLAYING" else "${retroHm(prog.startsAt)} - ${retroHm(prog.endsAt)}",
                9.sp,
                RetroColors.Yellow,
                modifier = Modifier.padding(bottom = 3.dp),
                font = Star4000Small,
            )
            Row(verticalAlignment = Alignment.Bottom) {
                RText(
                    prog.title,
                    15.sp,
                    RetroColors.Text,
                    modifier = Modifier.weight(1f, fill = false),
                    font = Star4000Large,
                    maxLines = 2,
                )
                if (prog.year != null) {
                    Spacer(Modifier.width(5.dp))
                    RText("${prog.year}", 10.sp, RetroColors.Cyan)
                }
            }
            // weight(1f) makes the description take the remaining height, which pins the duration
            // and the footer to the bottom.
            RText(
                prog.desc.ifBlank { "No description on this tape." },
                9.sp,
                RetroColors.Text,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .weight(1f),
                maxLines = 9,
            )
            RText("${clock(prog.durationMs)} · VIA ARCHIVE.ORG", 8.sp, RetroColors.Muted)
        } else {
            // Without a programme, this spacer takes that remaining height so the footer still
            // sits at the bottom.
            Spacer(Modifier.weight(1f))
        }
        // The tune-in hint appears only while the programme is on air.
        RText(
            if (prog?.isOn(now) == true) "OK TUNE IN   ·   BACK CLOSE" else "BACK CLOSE",
            9.sp,
            RetroColors.Cyan,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
