package au.melnerix.tv

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Quick Settings panel: its tiles and, per tile, the system Settings pages to open.
class QuickPanel {
    /**
     * In pages(), entries containing "/" are components, and the rest are actions.
     */
    companion object {
        /**
         * Tile ids are the keys pages() matches. The melnerix, theme, volume and all tiles match
         * none, so they get an empty list.
         */
        val TILES = listOf(
            QuickTile(8, "melnerix", "MELNERIX settings", "Layout, look, profiles"),
            QuickTile("theme", "Theme", "OK for the next one", true),
            QuickTile(4, "volume-down", "Volume down", null),
            QuickTile(4, "volume-up", "Volume up", null),
            QuickTile(4, "wifi", "Wi-Fi & network", null),
            QuickTile(12, "bluetooth", "Remotes & Bluetooth", null),
            QuickTile(8, "sound", "Sound", "Audio output"),
            QuickTile(8, "screensaver", "Screensaver", "Start it now"),
            QuickTile(12, "accessibility", "Accessibility", null),
            QuickTile(8, "all", "All settings", "Everything on this TV")
        )

        // Candidates for a tile in the order to try them: "package/.Activity" components
        // or intent actions. Unknown tiles have none.
        fun pages(id: String) = when (id) {
            "wifi" -> listOf(
                "com.android.tv.settings/.connectivity.NetworkActivity",
                Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS
            )
            "sound" -> listOf(
                "com.android.tv.settings/.device.displaysound.DisplaySoundActivity",
                "com.android.tv.settings/.device.sound.SoundActivity",
                Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS
            )
            "accessibility" -> listOf(
                "com.android.tv.settings/.accessibility.AccessibilityActivity",
                Settings.ACTION_ACCESSIBILITY_SETTINGS
            )
            "bluetooth" -> listOf(
                "com.android.tv.settings/.accessories.AddAccessoryActivity",
                "com.google.android.intent.action.CONNECT_INPUT",
                Settings.ACTION_BLUETOOTH_SETTINGS
            )
            "screensaver" -> listOf(
                "com.android.systemui/.Somnambulator",
                "com.android.tv.settings/.device.display.daydream.DaydreamActivity",
                Settings.ACTION_DREAM_SETTINGS
            )
            else -> emptyList()
        }
    }
}

/*
 * Dims the screen and slides in a rounded panel at the top right. The panel shows the current date
 * and time, then either a two-column grid of tiles or, when a title is given, a paged list of
 * rows. The caller owns all state: selection indexes, a lookup for live tile values, the rows, the
 * footer and the looking flag. These composables only render that state and run a one-shot
 * entrance animation.
 */
/**
 * Shared easing for the entrance tween. It starts fast and settles gently into its end value.
 */
val QUICK_EASE = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)

/**
 * Every argument except title and selected feeds only list mode. In grid mode, rows, rowSelected,
 * footer and looking are ignored. Because now defaults to Date() at each call, the clock text
 * refreshes only when the overlay recomposes.
 */
@Composable
fun QuickPanelOverlay(
    selected: Int,
    now: Date = Date(),
    valueFor: (String) -> String?,
    title: String?,
    rows: List<QuickRow>,
    rowSelected: Int,
    footer: String?,
    looking: Boolean,
) {
    // One animated value from 0 to 1 drives both the scrim fade and the panel slide, so the two
    // always stay in step. remember keeps it across recompositions, so it does not restart.
    val anim = remember { Animatable(0f) }
    // Keyed on Unit, the effect runs once each time the overlay enters composition. Leaving and
    // re-entering replays the 180 ms animation from 0.
    LaunchedEffect(Unit) { anim.animateTo(1f, tween(180, easing = QUICK_EASE)) }
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = anim.value }
            .background(Color.Black.copy(alpha = 0.28f))
    )
    Box(
        Modifier
            .fillMaxSize()
            .padding(top = 26.dp, end = 26.dp, bottom = 26.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        // The translation is 80dp × (1 − value). At value 0.5 the panel sits 40dp to the right of
        // its resting place, and it reaches 0dp when the animation ends.
        Column(
            Modifier
                .graphicsLayer { translationX = 80.dp.toPx() * (1 - anim.value); alpha = anim.value }
                .width(292.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xF22A3644))
                .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(22.dp))
                .padding(16.dp)
        ) {
            Text(
                SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(now),
                color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 1,
            )
            // The time is lowercased after formatting. In an English locale "3:05 PM" becomes
            // "3:05 pm".
            Text(
                SimpleDateFormat("h:mm a", Locale.getDefault()).format(now).lowercase(Locale.getDefault()),
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
            Spacer(Modifier.height(14.dp))
            // A non-null title is the only switch between list mode and tile-grid mode.
            if (title != null) {
                QuickPageList(title, rows, rowSelected, footer, looking)
            } else {
                val grid = QuickPanel.TILES
                // Tiles are laid out two per row, and index recovers each tile's position in the
                // flat list. With five tiles the rows are [0,1], [2,3] and [4], so the last tile
                // gets index 2×2+0 = 4. A selected value outside that range highlights no tile.
                grid.chunked(2).forEachIndexed { rowIndex, pair ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        pair.forEachIndexed { cellIndex, tile ->
                            val index = rowIndex * 2 + cellIndex
                            val sel = index == selected
                            Column(
                                Modifier
                                    .weight(1f)
                                    .height(54.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(
                                        if (sel) Color(0xFFE6EEF6)
                                        else Color.White.copy(alpha = 0.12f)
                                    )
                                    .padding(horizontal = 12.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The second line prefers the live value from valueFor(tile.id)
                                // over the tile's static detail. If both are null, the line is
                                // left out and the label stands alone.
                                Text(
                                    tile.label,
                                    color = if (sel) Color(0xFF14151A) else Color.White,
                                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                                )
                                (valueFor(tile.id) ?: tile.detail)?.let {
                                    Text(
                                        it,
                                        color = if (sel) Color(0xFF14151A).copy(alpha = 0.7f) else Color.White.copy(alpha = 0.6f),
                                        fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                                    )
                                }
                            }
                        }
                        // Pad half-filled rows so cells stay the same width.
                        repeat(2 - pair.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders the list-mode body: a header, a window of at most seven rows, an optional "More below"
 * hint, the footer and a back hint. selected is an absolute index into rows, not an index within
 * the window.
 */
@Composable
fun QuickPageList(
    title: String,
    rows: List<QuickRow>,
    selected: Int,
    footer: String?,
    looking: Boolean,
) {
    val pageSize = 7
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, modifier = Modifier.weight(1f),
        )
        // The looking flag only adds a dimmed "Looking…" next to the title. Rows render the same
        // either way.
        if (looking) {
            Text("Looking…", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 1)
        }
    }
    Spacer(Modifier.height(8.dp))
    // Page around the selection — show a window of pageSize rows.
    val start = (selected - (pageSize - 2)).coerceIn(0, (rows.size - pageSize).coerceAtLeast(0))
    // start is selected − 5, clamped to the range 0 to max(0, size − 7). With 20 rows and selected
    // 12, start is 7: rows 7 to 13 show, and the selection sits sixth of seven. With selected 19,
    // start clamps to 13. With 4 rows or fewer than 7, start is always 0. Empty rows draw nothing.
    rows.drop(start).take(pageSize).forEachIndexed { offset, row ->
        val absolute = start + offset
        val sel = absolute == selected
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp)
                .height(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (sel) Color(0xFFE6EEF6)
                    else Color.White.copy(alpha = 0.1f)
                )
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    row.label,
                    color = if (sel) Color(0xFF14151A) else Color.White,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                row.detail?.let {
                    Text(
                        it,
                        color = if (sel) Color(0xFF14151A).copy(alpha = 0.7f) else Color.White.copy(alpha = 0.6f),
                        fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
            }
            // When bars is 0 or less, the whole indicator is hidden, including the lock label.
            if (row.bars > 0) {
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    val bars = if (sel) Color(0xFF14151A) else Color.White
                    // Draws four bars with heights 7, 10, 13 and 16dp. Bars up to row.bars are
                    // bright. A bars value of 2 lights the two shortest bars, and any value of 4
                    // or more lights all of them.
                    for (i in 1..4) {
                        Box(
                            Modifier
                                .width(3.dp)
                                .height((4 + i * 3).dp)
                                .clip(RoundedCornerShape(1.dp))
                                .background(bars.copy(alpha = if (i <= row.bars) 0.95f else 0.22f)),
                        )
                    }
                    // This label shows only inside the bar indicator, so a locked row with zero
                    // bars shows no label.
                    if (row.lock) {
                        Text(
                            "  key", color = bars.copy(alpha = 0.7f), fontSize = 9.sp, maxLines = 1,
                        )
                    }
                }
            }
        }
    }
    // Shown only when rows remain past the window. With 20 rows and start 7 the window ends at 14,
    // so the hint appears. With start 13 the window ends at 20, so it does not.
    if (rows.size > start + pageSize) {
        Text(
            "More below",
            color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp,
        )
    }
    if (footer != null) {
        Spacer(Modifier.height(6.dp))
        Text(footer, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp, lineHeight = 15.sp)
    }
    Spacer(Modifier.height(4.dp))
    // This hint always closes list mode, below the footer when one is present.
    Text("BACK for the panel", color = Color.White.copy(alpha = 0.45f), fontSize = 10.sp)
}
