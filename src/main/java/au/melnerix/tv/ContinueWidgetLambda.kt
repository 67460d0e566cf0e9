package au.melnerix.tv

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Small tiles show the first entry as a single poster card; larger ones show the full widget.
class ContinueWidgetLambda(
    private val entries: List<OdWatchEntry>?,
    private val onClick: () -> Unit,
    private val focused: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        with(receiver = scope) {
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
}
