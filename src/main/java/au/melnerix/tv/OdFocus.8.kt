@file:JvmName("OdFocus")

package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A right-aligned stat: small upper-case label over a large value. */
@Composable
fun MahjongStat(label: String, value: String) {
    val pal = MahjongColors.palette
    Column(
        Modifier.padding(start = 56.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Text(label.uppercase(), color = pal.dim, fontSize = 18.sp, letterSpacing = 2.sp)
        Text(value, color = pal.text, fontSize = 38.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * One board tile.
 */
@Composable
fun MahjongTile(kind: Int, look: TileLook, metrics: MjMetrics, m: Modifier) {
    val tile = metrics.w
    val depth = tile * 0.08f      // the raised slab's thickness
    val inset = 4f
    // Face and slab share this size, and the slab is shifted by depth, so its far edge lands at
    // tile - inset and leaves an inset gap; tile 100 gives depth 8, w 88, and a slab spanning 8 to
    // 96.
    val w = tile - inset - depth
    val h = metrics.h - inset - depth
    // A cursor lifts both planes together, because the slab's offset adds the same lift; tile 100
    // raises them by 5.6 while the slab stays depth below the face.
    val lift = if (look == TileLook.CURSOR || look == TileLook.PICKED_CURSOR) -depth * 0.7f else 0f
    val corner = RoundedCornerShape((tile * 0.12f).dp)

    Box(m.size(tile.dp, metrics.h.dp)) {
        // The slab: a darker side-lit plane offset down-right makes the tile read as thick.
        Box(
            Modifier
                .offset(depth.dp, (depth + lift).dp)
                .size(w.dp, h.dp)
                .clip(corner)
                .background(Brush.verticalGradient(listOf(MahjongColors.side, MahjongColors.sideDark))),
        )
        // The face proper, raised above the slab.
        Box(
            Modifier
                .offset(0.dp, lift.dp)
                .size(w.dp, h.dp)
                .clip(corner)
                .background(
                    when (look) {
                        TileLook.PICKED, TileLook.PICKED_CURSOR -> Brush.verticalGradient(
                            listOf(MahjongColors.pickedFace, Color(0xFFBFE6D2)),
                        )
                        else -> Brush.verticalGradient(
                            listOf(MahjongColors.faceTop, MahjongColors.faceBottom),
                        )
                    },
                )
                .border(
                    when (look) {
                        // Picked and cursor borders share one width and differ only in colour.
                        TileLook.CURSOR, TileLook.PICKED, TileLook.PICKED_CURSOR -> 7.dp
                        TileLook.HINT -> 6.dp
                        else -> 1.5.dp
                    },
                    when (look) {
                        TileLook.PICKED -> MahjongColors.picked
                        // PICKED_CURSOR takes the cursor colour here but keeps the picked face
                        // gradient, so both states stay visible.
                        TileLook.CURSOR, TileLook.PICKED_CURSOR -> MahjongColors.cursor
                        TileLook.HINT -> MahjongColors.hint
                        else -> MahjongColors.side
                    },
                    corner,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The face is drawn at the face width, not the full tile width.
            TileFace(kind, w)
        }
    }
}

/** Title row with the board size, tiles left, shuffles left and, when enabled, the timer. */
@Composable
fun MahjongTopBar(ui: MahjongUi, game: MahjongGame) {
    val pal = MahjongColors.palette
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 80.dp, vertical = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "MAHJONG CONNECT", color = pal.accent, fontSize = 38.sp,
            fontWeight = FontWeight.Black, letterSpacing = 5.sp,
        )
        // The weight takes all spare width, pushing the stats to the right edge.
        Text("   " + game.size.label, Modifier.weight(1f), color = pal.dim, fontSize = 28.sp)
        MahjongStat("Tiles left", game.left.toString())
        // Remaining shuffles out of three; the floor keeps the count from going negative if
        // game.shuffles passes 3.
        MahjongStat("Shuffles", (3 - game.shuffles).coerceAtLeast(0).toString())
        if (ui.showTimer) {
            MahjongStat("Time", calmClock(game.seconds))
        }
    }
}

/** The overlay shown once the board is cleared. */
@Composable
fun MahjongWon(ui: MahjongUi, game: MahjongGame) {
    val pal = MahjongColors.palette
    CalmOverlay {
        Text("CLEARED", color = pal.accent, fontSize = 48.sp, fontWeight = FontWeight.Black)
        Text(game.size.label, color = pal.text, fontSize = 28.sp)
        if (ui.showTimer) {
            Text(calmClock(game.seconds), color = pal.dim, fontSize = 28.sp)
        }
    }
}
