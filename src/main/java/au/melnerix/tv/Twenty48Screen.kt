package au.melnerix.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Where cell [i] of a row or column starts on the board, for cells [cell] wide with a gap of an
 *  eighth of a cell around each. */
fun t48Pos(i: Int, cell: Float): Float = cell / 8f + i * (cell + cell / 8f)

/** 2048: its preferences ("twenty48"), sounds and UI state, and the remote routed to the UI. */
@Composable
fun Twenty48Screen(onExit: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { Twenty48Prefs(context, "twenty48") }
    val sounds = remember { CalmSounds().apply { on = prefs.sound } }
    DisposableEffect(Unit) { onDispose { sounds.release() } }
    val ui = remember { Twenty48Ui(prefs, sounds, onExit) }
    OdFocus.GameKeyBox(Twenty48Colors.bg, ui::onKey, ui::back) {
        Twenty48ScreenContent(ui, prefs, Twenty48Colors.palette)
    }
}

/** The 2048 menu: Carry on, New game, Sound, Leave, with the best score. */
@Composable
fun Twenty48Menu(ui: Twenty48Ui, prefs: Twenty48Prefs) {
    OdFocus.GameMenuScreen(
        "2048", "Slide the tiles. Two alike make one. Reach 2048.",
        ui.menuRows(), ui.menu.idx, Twenty48Colors.palette,
        listOf("Best ${prefs.best}", "D-pad slides  \u00b7  Hold OK undoes a move  \u00b7  Back pauses"),
    ) {
        Box(
            Modifier.size(140.dp).background(Twenty48Colors.tiles.last(), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("2048", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Black) }
    }
}

/** The play screen: score, best and moves beside the board. */
@Composable
fun Twenty48Play(ui: Twenty48Ui, game: Twenty48Game) {
    // Reading frame redraws after every move.
    ui.frame
    val p = Twenty48Colors.palette
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        Column(Modifier.width(320.dp)) {
            Text("2048", color = p.accent, fontSize = 64.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.size(20.dp))
            OdFocus.GameStat("Score", game.score.toString(), p)
            OdFocus.GameStat("Best", maxOf(ui.best, game.score).toString(), p)
            OdFocus.GameStat("Moves", game.moves.toString(), p)
            Spacer(Modifier.size(20.dp))
            OdFocus.GameHelp("D-pad: slide\nHold OK: undo\nBack: pause", p)
        }
        Twenty48Board(game, 860, ui.phase != Twenty48Phase.PLAYING)
    }
}

/**
 * The board, [boardPx] dp square: the empty cells, the tiles sliding from where they were (the
 * merged-away ones until the slide ends), merged tiles pulsing and new ones growing in. [tint] dims
 * it under a panel.
 */
@Composable
fun Twenty48Board(board: Twenty48Game, boardPx: Int, tint: Boolean) {
    val cell = boardPx / (4f + 5f / 8f)
    val density = LocalDensity.current.density
    val anim = remember { Animatable(1.5f) }
    // Every move replays the slide, unless the board was restored (undo, a saved game).
    LaunchedEffect(board.moves, board.tiles) {
        if (board.ghosts.isNotEmpty() || board.tiles.any { it.kind != Twenty48Tile.Kind.STILL }) {
            anim.snapTo(0f)
            anim.animateTo(1.5f, tween(300))
        } else anim.snapTo(1.5f)
    }
    val animTile: () -> Number = { anim.value }
    Box(Modifier.size(boardPx.dp).background(Twenty48Colors.board, RoundedCornerShape(18.dp))) {
        for (r in 0..3) for (c in 0..3) {
            Box(
                Modifier.offset(t48Pos(c, cell).dp, t48Pos(r, cell).dp).size(cell.dp)
                    .background(Twenty48Colors.empty, RoundedCornerShape(10.dp)),
            )
        }
        for ((tile, ghost) in board.ghosts.map { it to true } + board.tiles.map { it to false }) {
            Box(
                Modifier
                    .offset { Twenty48GraphicsLambda(animTile, tile, cell, density, 0).invoke(null) as IntOffset }
                    .size(cell.dp)
                    .graphicsLayer { Twenty48ScreenLambda(animTile, ghost, tile).invoke(this) }
                    .background(Twenty48Colors.tiles[(31 - Integer.numberOfLeadingZeros(tile.value) - 1).coerceIn(0, Twenty48Colors.tiles.lastIndex)], RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    tile.value.toString(),
                    color = if (tile.value <= 4) Twenty48Colors.bg else Color.White,
                    fontSize = if (tile.value < 1000) 64.sp else 48.sp, fontWeight = FontWeight.Black,
                )
            }
        }
        if (tint) Box(Modifier.fillMaxSize().background(Color(0x66000000), RoundedCornerShape(18.dp)))
    }
}
