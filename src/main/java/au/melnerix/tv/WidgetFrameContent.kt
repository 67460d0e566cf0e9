/*
 * Draws the bodies of two widget frames in Compose. Each body shows an accent label header, then
 * either a status line or poster content sized from the frame's BoxWithConstraints maxHeight and
 * maxWidth. The Continue body shows only the first watch entry, with an optional season and
 * episode line and a progress bar with the time left. The Showcase body tries one to three rows of
 * posters, works out how many columns fit at each row height, and keeps the layout that shows the
 * most entries. A poster image loads only when odPosterUrl returns non-null; otherwise the box
 * shows its bgDeep background.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2
import coil.compose.AsyncImage

/**
 * The body of the Continue widget frame: the label header, then the most recent
 * part-watched entry with its poster, episode and remaining time.
 */
@Composable
internal fun BoxWithConstraintsScope.ContinueWidgetContent(entries: List<OdWatchEntry>?) {
    val palette = Tv2.palette
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            "CONTINUE",
            color = palette.accent300, fontSize = 13.sp,
            letterSpacing = 3.sp, maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        // A null list and an empty list give different messages: null shows "Checking…" and empty
        // shows "Nothing part watched yet."
        val top = entries?.firstOrNull()
        if (top == null) {
            Text(
                if (entries == null) "Checking…" else "Nothing part watched yet.",
                color = Tv2.textAlpha(82), fontSize = 14.sp,
                lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        } else {
            val duration = top.durationMs; val position = top.positionMs
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The 34dp taken from the frame's height leaves room for the header. For example,
                // a maxHeight of 180dp gives a 146dp poster about 97dp wide, and any result is
                // clamped to 50–220dp.
                val stageHeight = (this@ContinueWidgetContent.maxHeight - 34.dp).coerceIn(50.dp, 220.dp)
                Box(
                    Modifier
                        .width(stageHeight * 2 / 3) // poster proportions, height-bound
                        .height(stageHeight)
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.bgDeep),
                    contentAlignment = Alignment.TopStart,
                ) {
                    odPosterUrl(top.posterPath)?.let { url ->
                        AsyncImage(
                            model = url, contentDescription = top.title,
                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                        )
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        top.title, color = palette.text, fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The line appears only when both season and episode are present. Once the
                    // position is past zero, the "Next · " prefix is dropped.
                    if (top.season != null && top.episode != null) {
                        // Until the episode has been started, label it as the next one.
                        Text(
                            (if (position > 0L) "" else "Next · ") +
                                "S${top.season} · E${top.episode}",
                            color = Tv2.textAlpha(75), fontSize = 13.sp,
                        )
                    }
                    // The bar and the time left appear only for a started entry with a known
                    // length, and requiring a positive duration also keeps the division below from
                    // dividing by zero.
                    if (duration > 0L && position > 0L) {
                        // The clamp fills the bar fully when the position exceeds the duration.
                        // For example, 30 minutes into 45 gives 0.667.
                        val fraction = (position.toFloat() / duration).coerceIn(0f, 1f)
                        Box(
                            Modifier.fillMaxWidth().height(5.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(Tv2.textAlpha(18)),
                        ) {
                            Box(
                                Modifier.fillMaxWidth(fraction).fillMaxHeight()
                                    .background(palette.accent),
                            )
                        }
                        // Integer division rounds down, and the floor of 1 keeps a final partial
                        // minute, or a position past the end, from reading "0 min left". For
                        // example, 5,400,000 minus 1,200,000 ms is 70 minutes, shown as "1h 10m
                        // left".
                        val minsLeft = ((duration - position) / 60_000L).coerceAtLeast(1L)
                        Text(
                            if (minsLeft >= 60) "${minsLeft / 60}h ${minsLeft % 60}m left" else "$minsLeft min left",
                            color = Tv2.textAlpha(72), fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The body of the Showcase widget frame: the label header, then a poster grid sized to the
 * space the frame offers.
 */
@Composable
internal fun BoxWithConstraintsScope.ShowcaseWidgetContent(entries: List<OdItem>) {
    val palette = Tv2.palette
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            "SHOWCASE",
            color = palette.accent300, fontSize = 13.sp,
            letterSpacing = 3.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Unlike the Continue body, an empty list here always shows the checking message.
        if (entries.isEmpty()) {
            Text("Checking what's new, saved and coming…", color = Tv2.textAlpha(82), fontSize = 15.sp)
        } else {
            // Pick the row count (1 to 3) whose poster size shows the most entries in the frame.
            val pad = 10.dp
            val labelH = 22.dp
            // labelH stands for the header text plus its spacer and is subtracted once, whatever
            // the row count.
            val avail = this@ShowcaseWidgetContent.maxHeight - labelH
            // The fallback survives only when even one row is under 70dp, since any completed
            // iteration with a non-empty list gives a count above 0. In that case it means one row
            // of one poster at least 60dp tall.
            var best = Triple(1, avail.coerceIn(60.dp, 260.dp), 1)
            var bestCount = 0
            for (rows in 1..3) {
                // For example, avail 378dp and maxWidth 600dp give one row at 260dp with 3
                // columns, two rows at 150dp with 5 columns, and three rows at about 119dp with 6
                // columns.
                var h = (avail - pad * (rows - 1)) / rows
                // More rows only shrink the height further, so the first row count under 70dp ends
                // the search.
                if (h < 70.dp) break
                // Rows taller than 144dp give up 34dp to the title and year captions below the
                // poster.
                if (h > 144.dp) h -= 34.dp
                if (h > 260.dp) h = 260.dp
                // Adding one pad to both sides solves n·width + (n−1)·pad ≤ maxWidth for n, so
                // gaps fall only between posters.
                val cols = (((this@ShowcaseWidgetContent.maxWidth + pad) / ((h * 2 / 3) + pad)).toInt()).coerceAtLeast(1)
                val cap = minOf(rows * cols, entries.size)
                // Because the comparison is strict, a tie keeps the earlier, smaller row count and
                // its larger posters. A tie happens, for example, when a short list already fits
                // in one row.
                if (cap > bestCount) {
                    best = Triple(rows, h, cols)
                    bestCount = cap
                }
            }
            val h = best.second
            val rows = best.first
            val cols = best.third
            // The raw row height is recomputed here because h may already have been reduced or
            // capped.
            val twoLine = (avail - pad * (rows - 1)) / rows > 144.dp // captions only where the row gave up 34dp
            Column(
                verticalArrangement = Arrangement.spacedBy(pad),
            ) {
                // Entries beyond the chosen grid are dropped, and chunked leaves the last row
                // short when the count is not a multiple of cols.
                val chunks = entries.take(rows * cols).chunked(cols)
                chunks.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(pad)) {
                        row.forEach { item ->
                            Column(Modifier.width(h * 2 / 3), verticalArrangement = Arrangement.Top) {
                                Box(
                                    Modifier.width(h * 2 / 3).height(h)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(palette.bgDeep),
                                ) {
                                    odPosterUrl(item.posterPath)?.let { url ->
                                        AsyncImage(
                                            model = url, contentDescription = item.title,
                                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                                        )
                                    }
                                }
                                // The title takes one line, and a year line follows only when the
                                // entry has a year.
                                if (twoLine) {
                                    Text(
                                        item.title, color = palette.text, fontSize = 12.sp,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.padding(top = 4.dp),
                                    )
                                    item.year?.let {
                                        Text(it, color = Tv2.textAlpha(80), fontSize = 11.sp, maxLines = 1)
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
