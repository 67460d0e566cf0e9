package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import au.melnerix.tv.tv2.Tv2
import coil.compose.AsyncImage

/**
 * The Continue widget ("widget:continue"): the most recent part-watched [entries] (null while they
 * load). Small tiles show the first entry as a single poster card; larger ones show the full widget.
 */
@Composable
fun ContinueWidget(entries: List<OdWatchEntry>?, focused: Boolean, modifier: Modifier, onClick: () -> Unit) {
    BoxWithConstraints(modifier) {
        val entry: OdWatchEntry? = entries?.firstOrNull()
        // The compact poster card is used only when there is an entry and either side is under
        // 230×140 dp. A null or empty list always gets the full widget.
        if (entry != null && (maxWidth < 230.dp || maxHeight < 140.dp)) {
            val durationMs = entry.durationMs
            val positionMs = entry.positionMs
            val season = entry.season
            val episode = entry.episode
            val episodeLabel: String? = if (season != null && episode != null) {
                (if (positionMs <= 0L) "Next · " else "") + "S$season · E$episode"
            } else null
            val remaining: String? = if (durationMs > 0L && positionMs > 0L) {
                // Whole minutes are rounded down, with at least 1. For example, 5,400,000 ms
                // left gives "1h 30m left" and 30,000 ms gives "1 min left".
                val mins = ((durationMs - positionMs) / 60000L).coerceAtLeast(minimumValue = 1L)
                if (mins >= 60L) "${mins / 60L}h ${mins % 60L}m left" else "$mins min left"
            } else null
            val progress: Float? = if (durationMs > 0L && positionMs > 0L) {
                (positionMs.toFloat() / durationMs).coerceIn(minimumValue = 0f, maximumValue = 1f)
            } else null
            ArtWidget(
                focused = focused,
                modifier = Modifier.fillMaxSize(fraction = 1f),
                onClick = onClick,
                artUrl = odPosterUrl(entry.posterPath),
                title = entry.title,
                sub = listOfNotNull(episodeLabel, remaining).joinToString(separator = "  ·  "),
                progress = progress,
            )
        } else {
            ContinueWidgetFull(entries, focused, Modifier.fillMaxSize(fraction = 1f), onClick)
        }
    }
}

/** The full Continue widget: [ContinueWidgetContent] in a [WidgetFrame]. */
@Composable
fun ContinueWidgetFull(entries: List<OdWatchEntry>?, focused: Boolean, modifier: Modifier, onClick: () -> Unit) {
    WidgetFrame(focused, modifier, onClick) { ContinueWidgetContent(entries) }
}

/**
 * A widget shown as one card: the art at [artUrl] filling the tile, the [title] and [sub] line over
 * a shade at the bottom, and a bar for [progress] (0–1) when there is one.
 */
@Composable
fun ArtWidget(focused: Boolean, modifier: Modifier, onClick: () -> Unit, title: String, sub: String, artUrl: String?, progress: Float?) {
    TileFrame(focused, modifier, onClick) {
        if (artUrl != null) {
            AsyncImage(model = artUrl, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f)))))
        Column(Modifier.align(Alignment.BottomStart).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = Tv2.palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (sub.isNotBlank()) Text(sub, color = Tv2.textAlpha(75), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (progress != null) {
                Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Tv2.textAlpha(18))) {
                    Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(Tv2.palette.accent))
                }
            }
        }
    }
}

/** The full Showcase widget: [ShowcaseWidgetContent]'s poster grid in a [WidgetFrame]. */
@Composable
fun UpcomingWidgetFull(items: List<OdItem>, focused: Boolean, modifier: Modifier, onClick: () -> Unit) {
    WidgetFrame(focused, modifier, onClick) { ShowcaseWidgetContent(items) }
}

/**
 * The Showcase widget ("widget:upcoming"): what is new, saved and coming in Premium ([items]). Shown
 * [full] width (where Left/Right step [cursor]) or as the [hero], it goes through one title at a
 * time over its picture, the line-up of posters under the words when [posters]; elsewhere it is
 * the poster grid of [UpcomingWidgetFull].
 */
@Composable
fun UpcomingWidget(
    items: List<OdItem>, focused: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit,
    cursor: UpcomingCursor, full: Boolean, hero: Boolean, posters: Boolean,
) {
    if (!(full || hero) || items.isEmpty()) {
        UpcomingWidgetFull(items, focused, modifier, onClick)
        return
    }
    // Steps on every 6 s while home is started, unless the user moved the cursor lately.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(cursor, items.size) { UpcomingAutoAdvance(lifecycle, cursor, items.size)() }
    // The cursor can be past the end when the list has just shrunk; it then shows the first title.
    val at = cursor.at.takeIf { it in items.indices } ?: 0
    val item = items[at]
    TileFrame(focused, modifier, onClick) {
        (odBackdropUrl(item.backdropPath) ?: odPosterUrl(item.posterPath))?.let { url ->
            AsyncImage(model = url, contentDescription = item.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent))))
        Column(Modifier.align(Alignment.BottomStart).padding(28.dp).fillMaxWidth(0.6f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text((item.section ?: "SHOWCASE").uppercase(), color = Tv2.palette.accent300, fontSize = 13.sp, letterSpacing = 3.sp, maxLines = 1)
            Text(
                item.title, color = Tv2.palette.text, fontSize = if (kind == SlotKind.GRID) 22.sp else 34.sp,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            item.year?.let { Text(it, color = Tv2.textAlpha(75), fontSize = 14.sp, maxLines = 1) }
            if (item.overview.isNotBlank()) {
                Text(item.overview, color = Tv2.textAlpha(82), fontSize = 15.sp, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (posters) {
                // As many 60×90 dp posters as fit the words' width, a page at a time, the one on show ringed.
                val fit = (((this@TileFrame.maxWidth - 56.dp) * 0.6f + 10.dp) / 70.dp).toInt().coerceAtLeast(1)
                val first = at / fit * fit
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items.subList(first, minOf(first + fit, items.size)).forEachIndexed { n, p ->
                        Box(
                            Modifier.size(60.dp, 90.dp).clip(RoundedCornerShape(6.dp)).background(Tv2.palette.bgDeep)
                                .then(if (first + n == at) Modifier.border(2.dp, Tv2.palette.text, RoundedCornerShape(6.dp)) else Modifier),
                        ) {
                            odPosterUrl(p.posterPath)?.let { url ->
                                AsyncImage(model = url, contentDescription = p.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The Schedule widget ("widget:schedule"): the tray's coming-up [upcoming] entries in a
 * [WidgetFrame]; without a tray (not [available]) it asks to sign in.
 */
@Composable
fun ScheduleWidget(upcoming: List<TrayEntry>, available: Boolean, focused: Boolean, modifier: Modifier, onClick: () -> Unit) {
    WidgetFrame(focused, modifier, onClick) { ScheduleWidgetContent(upcoming, available) }
}
