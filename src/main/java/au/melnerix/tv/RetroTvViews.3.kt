package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Must be assigned before the first composition that reads it, or the read throws
 * UninitializedPropertyAccessException.
 */
lateinit var Star4000Large: FontListFontFamily

lateinit var Star4000Small: FontListFontFamily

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
    Column(modifier = modifier.padding(horizontal = 8.dp, vertical = 5.dp)) {
        // With no channel the padded Column is still laid out, but it stays empty.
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
        Box(
            Modifier
                .padding(vertical = 3.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(RetroColors.BevelLight, RectangleShape)
        )

        // ---- programme ----
        if (prog == null) {
            RText(
                if (channel.ready) "" else "ADJUSTING THE ANTENNA...",
                9.sp, RetroColors.Muted
            )
            // Without a programme the panel stops here, so neither the up-next list nor the action
            // bar is drawn. A ready channel shows an empty line.
            return@Column
        }

        // Computed once from the same now, so the label, progress line and action label always
        // agree.
        val onNow: Boolean = prog.isOn(now)
        val nowLabel: String = if (onNow) "NOW PLAYING" else "LATER · ${retroHm(prog.startsAt)}"
        RText(nowLabel, 8.sp, RetroColors.Yellow, Star4000Small,
            modifier = Modifier.padding(bottom = 2.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // fill = false lets a long title shrink without taking the year's space, so the year
            // stays visible.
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
            // Example: a 30-minute programme that started 10 minutes ago gives elapsed 600000 of
            // total 1800000.
            ProgressLine(
                elapsed = now - prog.startsAt, total = prog.durationMs,
                modifier = Modifier.padding(top = 2.dp)
            )
        } else {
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
            // At most two upcoming programmes are shown; any more are ignored.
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

        // Takes all leftover height so the action bar sits at the bottom of the panel.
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
                // WATCH only when the programme is on and this is not a preview; a preview of an
                // on-air programme offers TUNE IN, and a programme not yet on always shows
                // DETAILS.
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
