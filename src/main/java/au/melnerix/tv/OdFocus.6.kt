package au.melnerix.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun KeyCap(
    label: String,
    lit: Boolean,
    modifier: Modifier,
    soft: Boolean = false,
) {
    Box(
        modifier = modifier
            .background(
                when {
                    // A lit key wins over soft when both are set.
                    lit -> MelnerixColors.gold
                    soft -> MelnerixColors.goldDeep
                    else -> Color(0xFF17191E)
                },
                RoundedCornerShape(8.dp)
            )
            .border(
                1.dp,
                if (lit) MelnerixColors.goldLight else Color(0xFF26282E),
                RoundedCornerShape(8.dp)
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (lit) MelnerixColors.black else MelnerixColors.pearl,
            // A single letter is drawn larger than a word.
            fontSize = if (label.length == 1) 20.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** The board is always the same shape, so it keeps its slots even when tiles are gone. */
@Composable
fun MahjongBoard(ui: MahjongUi, game: MahjongGame, modifier: Modifier) {
    val size = game.size
    val faces = game.faces
    // Metrics are rebuilt only when the board's shape changes.
    val m = remember(size.cols, size.rows) { MjMetrics(size.cols, size.rows) }
    Box(
        modifier = modifier
            .size(width = m.lane * 2 + m.cols * m.w, height = 2 * m.lane + m.rows * m.h)
            .clip(RoundedCornerShape(18.dp))
            .background(MahjongColors.felt, RectangleShape),
    ) {
        for (i in 0 until faces.size) {
            if (!game.present(i)) continue
            val hint = ui.hint
            val look = when {
                // The order matters: a tile both picked and under the cursor gets its own look,
                // picked outranks cursor, and the cursor outranks a hint.
                i == ui.picked && i == ui.cursor -> TileLook.PICKED_CURSOR
                i == ui.picked -> TileLook.PICKED
                i == ui.cursor -> TileLook.CURSOR
                hint != null && (i == hint.first || i == hint.second) -> TileLook.HINT
                else -> TileLook.PLAIN
            }
            MahjongTile(
                faces[i],
                look,
                m,
                // A slot, not an order in the pile. Without this a cleared pair
                // would slide its neighbours back and the board would lie about
                // where anything is.
                Modifier.offset((i % size.cols) * m.w + m.lane, (i / size.cols) * m.h + m.lane),
            )
        }
        // Drawn after the tiles so the line lies on top of them.
        ui.flash?.let { MahjongLine(it, m) }
    }
}

/** Timers that live as long as what they animate, not as long as the screen. */
@Composable
fun MahjongEffects(ui: MahjongUi) {
    // Keyed on phase and game, so a new deal or phase cancels the running effect and starts it
    // again.
    LaunchedEffect(ui.phase, ui.game) { runMahjongEffect(ui, MahjongEffect.DEAL) }
    // A new flashKey restarts the flash even when the path is the same as before.
    LaunchedEffect(ui.flashKey) { runMahjongEffect(ui, MahjongEffect.FLASH) }
}

/** Draws the flash path over the whole board. */
@Composable
fun MahjongLine(path: List<Slot>, m: MjMetrics) {
    Canvas(Modifier.fillMaxSize()) { drawMahjongLine(path, m) }
}

@Composable
fun MahjongMenu(ui: MahjongUi) {
    val palette = MahjongColors.palette
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MahjongMenuTiles(0)
        Spacer(Modifier.height(10.dp))
        Text("MAHJONG CONNECT", color = palette.text, fontSize = 88.sp, fontWeight = FontWeight.Black, letterSpacing = 10.sp)
        Text("Join two the same with a line of up to two turns. No rush.", color = palette.dim, fontSize = 28.sp)
        Spacer(Modifier.height(30.dp))
        MahjongMenuRows(ui)
        Spacer(Modifier.height(24.dp))
        val s = ui.size
        Text(
            "${s.cols} × ${s.rows}, ${s.cols * s.rows} tiles.   Cleared: " +
                MahjongSize.entries.joinToString("   ") { clearedLabel(ui, it) },
            color = palette.dim,
            fontSize = 24.sp,
        )
    }
}
