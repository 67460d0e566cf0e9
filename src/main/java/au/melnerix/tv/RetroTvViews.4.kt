package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Star4000 display fonts used by the retro screens. */
val Star4000Large = FontFamily(Font(R.font.about_standby, FontWeight.Normal))

val Star4000Extended = FontFamily(Font(R.font.beyond_wonderland, FontWeight.Normal))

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
    // Every size below is multiplied by this; for example, the 17sp heading becomes 37.4sp on
    // premium.
    val scale = if (isPremium) 2.2f else 1f
    if (isNoSignal) {
        // The panel background is fully opaque, so this snow only shows through when programTitle
        // is null.
        TvSnow(Modifier.fillMaxSize())
        Scanlines(modifier = Modifier.fillMaxSize())
    }
    // The panel depends on programTitle, not isNoSignal, and takes precedence over the loading
    // slate.
    if (programTitle != null) {
        Box(Modifier.fillMaxSize().background(Color(0xFF0E1440)), contentAlignment = Alignment.Center) {
            Scanlines(modifier = Modifier.fillMaxSize())
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                RText("NO SIGNAL", (17 * scale).sp, RetroColors.Yellow, Star4000Large)
                Spacer(Modifier.height((3 * scale).dp))
                RText(programTitle, (8 * scale).sp, RetroColors.Text, maxLines = 2)
                RText("CH+ / CH- TO CHANGE CHANNEL", (7 * scale).sp, RetroColors.Muted)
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
        TuningSlate(channel, loadingSynopsis, scale)
    }
    // Drawn last, so the title sits above whichever of the panel or slate is shown.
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
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        StripButton(Icons.Filled.ArrowDropDown)
        Spacer(Modifier.width(5.dp))
        // Shows "--" when there is no channel.
        RText("CH ${channel?.number ?: "--"}", 13.sp, RetroColors.Text, Star4000Large)
        Spacer(Modifier.width(5.dp))
        StripButton(Icons.Filled.ArrowDropUp)
        // The weighted spacer takes the leftover width and pushes the brand label to the end.
        Spacer(Modifier.weight(1f))
        RText("ACME CLASSIC", 6.sp, RetroColors.Yellow, Star4000Extended)
        Spacer(Modifier.width(30.dp))
    }
}

/** Elapsed time, a thin 4dp progress track, then remaining time. */
@Composable
fun ProgressLine(elapsedMs: Long, totalMs: Long, modifier: Modifier = Modifier, textSize: TextUnit = 9.sp) {
    // For example, 30000 of 120000 ms gives 0.25. A zero or negative total leaves the bar empty
    // instead of dividing by it.
    val fraction = if (totalMs > 0) (elapsedMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        RText(clock(elapsedMs), textSize, RetroColors.Text)
        Spacer(Modifier.width(5.dp))
        Box(Modifier.weight(1f).height(4.dp).background(Color(0xFF0B0F2E))) {
            Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(RetroColors.Yellow))
        }
        Spacer(Modifier.width(5.dp))
        // This is not clamped like fraction, so clock receives a negative value once elapsed
        // passes total.
        RText(clock(totalMs - elapsedMs), textSize, RetroColors.Text)
    }
}
