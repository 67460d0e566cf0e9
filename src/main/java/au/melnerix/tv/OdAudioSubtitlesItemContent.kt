/*
 * Draws one row of a lazy panel list holding audio options, subtitle tracks, timed subtitle lines,
 * section headers, notes and action rows, choosing the look from the OdPanelRow variant found at
 * the given index. The class holds one snapshot of panel state (row list, focused index,
 * subtitles-off flag, source and sleep-timer text), and the lazy list calls invoke once per item
 * index. Most variants hand a label, the focus flag, a selected flag and an optional trailing text
 * to OdPanelItem. Headers and notes are drawn directly with Text.
 */
package au.melnerix.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2
import java.util.Locale

/**
 * At most one row is drawn focused: the one whose index equals focusedRow. A focusedRow outside
 * the list's range focuses none.
 */
internal class OdAudioSubtitlesItemContent(
    private val items: List<OdPanelRow>,
    private val focusedRow: Int,
    private val subtitlesOff: Boolean,
    private val sourceLine: String,
    private val sourceQuality: String?,
    private val sleepLabel: String,
    private val sleepChip: String?
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException when index falls outside items, so the list's item
        // count must come from this same list.
        val row = items.get(index)
        val focused = index == focusedRow
        when (row) {
            is OdPanelRow.Audio -> {
                OdPanelItem(row.opt.label, focused, row.opt.selected)
            }

            is OdPanelRow.Sub -> {
                // A Sub row with a null track is the "Off" entry. Its selected flag falls back to
                // subtitlesOff, so it is checked only while subtitles are turned off.
                val track = row.track
                OdPanelItem(
                    track?.label ?: "Off",
                    focused,
                    track?.selected ?: subtitlesOff
                )
            }

            is OdPanelRow.Line -> {
                val cue = row.cue
                // Drop ASS override blocks and markup tags, then flatten the cue to one line
                val tag = cue.text
                    .replace(Regex("\\{\\\\[^}]*\\}"), "")
                    .replace(Regex("<[^>]+>"), "")
                    .replace("\n", " ")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                // Whole seconds since the cue start, with negative starts clamped to zero. For
                // example, startMs 3725400 gives s = 3725 and "1:02:05", and 65000 gives 65 and
                // "1:05". Locale.US keeps the digits ASCII.
                val s = (cue.startMs / 1000).coerceAtLeast(0L)
                val stamp =
                    if (s >= 3600) String.format(
                        Locale.US,
                        "%d:%02d:%02d",
                        s / 3600,
                        s / 60 % 60,
                        s % 60
                    ) else String.format(
                        Locale.US,
                        "%d:%02d",
                        s / 60,
                        s % 60
                    )
                // Cue lines are never shown as selected. Their start time appears as the trailing
                // text.
                OdPanelItem(tag, focused, false, stamp)
            }

            is OdPanelRow.Header -> {
                // The header title takes the remaining width through weight(1f), so an optional
                // value sits at the right end of the row.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The first matching flag wins, so netflixColours takes precedence over
                    // accentThemed.
                    val headerColor = when {
                        PremiumLook.netflixColours -> Color(0xFFE5E5E5)
                        PremiumLook.accentThemed -> PremiumLook.themeAccent200
                        else -> Color(0xFFC6A15B)
                    }
                    Text(
                        text = row.text.uppercase(),
                        modifier = Modifier.weight(1f),
                        color = headerColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = PremiumType.mono,
                        letterSpacing = 2.5.sp
                    )
                    // The value Text is composed only when the header carries a value. Otherwise
                    // the title stands alone.
                    val value = row.value
                    if (value != null) {
                        val valueColor = when {
                            Tv2.isWeed() -> Color(0xFFE4EBDD)
                            Tv2.premiumNetflix -> Color(0xFFE5E5E5)
                            else -> Color(0xFFEDE6D8)
                        }
                        Text(
                            text = value,
                            color = valueColor.copy(alpha = 0.8f),
                            fontSize = 18.sp,
                            fontFamily = PremiumType.body
                        )
                    }
                }
            }

            is OdPanelRow.Note -> {
                // Notes use the same colour choice as header values, but at a lower alpha of 0.55,
                // so they read as secondary text.
                val noteColor = when {
                    Tv2.isWeed() -> Color(0xFFE4EBDD)
                    Tv2.premiumNetflix -> Color(0xFFE5E5E5)
                    else -> Color(0xFFEDE6D8)
                }
                Text(
                    text = row.text,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = noteColor.copy(alpha = 0.55f),
                    fontSize = 18.sp,
                    fontFamily = PremiumType.body
                )
            }

            OdPanelRow.ResetTiming -> {
                OdPanelItem("Reset timing", focused)
            }

            // The ±0.25s chips on this row and the next are display text only. No timing changes
            // here.
            OdPanelRow.Earlier -> {
                OdPanelItem(
                    "Show subtitles earlier",
                    focused,
                    false,
                    "−0.25s"
                )
            }

            OdPanelRow.Later -> {
                OdPanelItem(
                    "Show subtitles later",
                    focused,
                    false,
                    "+0.25s"
                )
            }

            OdPanelRow.SyncToLine -> {
                OdPanelItem(
                    "Line up with a line you heard",
                    focused,
                    false,
                    "OK as it's said"
                )
            }

            OdPanelRow.NextVersion -> {
                // listOfNotNull drops a missing quality. A quality of "1080p" gives "1080p  ·  Try
                // next", and null gives just "Try next".
                val qualityLine = listOfNotNull(sourceQuality, "Try next").joinToString("  ·  ")
                OdPanelItem(sourceLine, focused, false, qualityLine)
            }

            OdPanelRow.SleepTimer -> {
                // Without a chip, the row invites a change instead of showing the timer state.
                OdPanelItem(
                    sleepLabel,
                    focused,
                    false,
                    sleepChip ?: "OK to change"
                )
            }

            else -> {
                throw NoWhenBranchMatchedException()
            }
        }
    }
}
