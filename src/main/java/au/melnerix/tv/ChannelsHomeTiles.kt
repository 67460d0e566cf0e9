/*
 * Each function turns one content item into a composable tile lambda that takes focus state, slot
 * kind, modifier and click handler, so every home row can draw mixed content through one shared
 * signature. Only siteTile passes the slot kind on. The others ignore it and hand focus, modifier
 * and click straight to a shared card (GtvArtCard, GtvGameCard or SiteSmallTile). labelTile draws
 * its own clipped, clickable box instead. The watch tile's progress is position divided by
 * duration, clamped to 0..1: 30000 of 120000 ms gives 0.25, and a zero or negative duration passes
 * null instead of dividing.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Home tile that shows only a centred text label. */
internal fun labelTile(label: String): @Composable (Boolean, SlotKind, Modifier, () -> Unit) -> Unit =
    { focused, _, modifier, onClick ->
        Box(
            modifier = modifier
                .gtvFocus(focused)
                .clip(GTV_CARD_SHAPE)
                .background(Color(0xFF26272E))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The label gets 12dp of padding and is cut to two centred lines, so long labels stay
            // inside the tile's fixed shape.
            Text(
                text = label,
                modifier = Modifier.padding(12.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }

/** Home tile for a site; the slot kind picks the tile's layout. */
internal fun siteTile(site: Site): @Composable (Boolean, SlotKind, Modifier, () -> Unit) -> Unit =
    { focused, kind, modifier, onClick ->
        SiteSmallTile(site, focused, kind, modifier, onClick)
    }

/** Continue-watching tile; shows playback progress when the duration is known. */
internal fun watchTile(entry: OdWatchEntry): @Composable (Boolean, SlotKind, Modifier, () -> Unit) -> Unit =
    { focused, _, modifier, onClick ->
        GtvArtCard(
            focused,
            modifier,
            onClick,
            odPosterUrl(entry.posterPath),
            entry.title,
            if (entry.durationMs > 0L) (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f) else null,
        )
    }

/** Home tile for a game. */
internal fun gameTile(game: GameInfo): @Composable (Boolean, SlotKind, Modifier, () -> Unit) -> Unit =
    { focused, _, modifier, onClick ->
        GtvGameCard(game, focused, modifier, onClick)
    }

/** Home tile for a video, using its thumbnail as art. */
internal fun videoTile(video: YtVideo): @Composable (Boolean, SlotKind, Modifier, () -> Unit) -> Unit =
    { focused, _, modifier, onClick ->
        GtvArtCard(focused, modifier, onClick, video.thumb, video.title)
    }
