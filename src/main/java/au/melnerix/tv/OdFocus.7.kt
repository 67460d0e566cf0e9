@file:JvmName("OdFocus")

package au.melnerix.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MahjongMenuRows(ui: MahjongUi) {
    val palette = MahjongColors.palette
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ui.menuRows.forEachIndexed { index, row ->
            val focused = ui.menuIdx == index
            when (row) {
                "carry" -> {
                    val sizeLabel = ui.game?.size?.label?.lowercase()
                    val left = ui.game?.left
                    CalmButton("Carry on ($sizeLabel, $left left)", focused, palette)
                }
                "new" -> CalmButton("New deal", focused, palette)
                "size" -> CalmButton("Size", focused, palette, ui.size.label)
                "timer" -> CalmButton("Timer", focused, palette, if (ui.showTimer) "Shown" else "Hidden")
                "sound" -> CalmButton("Sound", focused, palette, if (ui.sound) "On" else "Off")
                "leave" -> CalmButton("Leave", focused, palette)
            }
        }
    }
}

@Composable
fun MahjongMenuTiles() {
    val metrics = remember { MjMetrics(4, 1) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A small sample of tiles in each look, shown on the menu.
        listOf(
            4 to TileLook.PICKED,
            27 to TileLook.PLAIN,
            31 to TileLook.PLAIN,
            4 to TileLook.CURSOR,
        ).forEach { (face, look) ->
            MahjongTile(face, look, metrics, Modifier.size(metrics.w, metrics.h))
        }
    }
}

@Composable
fun BoxScope.MahjongPlay(ui: MahjongUi, game: MahjongGame) {
    // Read so the play screen redraws on every frame tick.
    ui.frame
    MahjongTopBar(ui, game)
    MahjongBoard(ui, game, Modifier.align(Alignment.Center).padding(top = 70.dp))
    val palette = MahjongColors.palette
    Text(
        "OK picks a tile, then its partner  \u00b7  Hold OK for a hint  \u00b7  Back for Undo and more",
        Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp),
        color = palette.dim,
        fontSize = 24.sp,
    )
    when (ui.phase) {
        MjPhase.PAUSED -> CalmMenuPanel(
            "Paused",
            ui.pauseRows(),
            ui.pauseIdx,
            palette,
            "Your game is saved",
        )
        MjPhase.STUCK -> {
            // Stuck rows carry no value label, so each is paired with null.
            val rows = ui.stuckRows().map { Pair(it, null) }
            // Caps shuffles at three and never goes negative: after one shuffle 2 are left, after
            // four or more it shows 0.
            val shufflesLeft = (3 - game.shuffles).coerceAtLeast(0)
            // The shuffle hint shows only while shuffles remain and the game is not won; otherwise
            // it offers undo or a new deal.
            CalmMenuPanel(
                "No more moves",
                rows,
                ui.endIdx,
                palette,
                if (shufflesLeft > 0 && !game.won) "Shuffle the tiles that are left - it can still be cleared"
                else "No shuffles left - take a pair back or deal again",
            )
        }
        MjPhase.END -> MahjongWon(ui, game)
        else -> {}
    }
}

@Composable
fun MahjongScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    // Built once per composition so prefs, sounds and game state survive recomposition.
    val ui = remember {
        val prefs = MahjongPrefs(context, "mahjong")
        val p = prefs.p
        // One-time cleanup of older saves before the first run of this version.
        if (!p.getBoolean("connect", false)) {
            // The flag is set in the same edit, so the cleanup runs only once.
            p.edit().remove("saved").remove("layout").putBoolean("connect", true).apply()
        }
        val sounds = CalmSounds()
        sounds.on = prefs.sound
        MahjongUi(prefs, sounds, onExit)
    }
    // Releases the UI state when this screen leaves the composition.
    DisposableEffect(Unit) {
        onDispose { ui.dispose() }
    }
    MahjongEffects(ui)
    // Back is routed to the game state instead of closing the screen directly.
    BackHandler { ui.back() }
    val requester = remember { FocusRequester() }
    // Asks for focus once, on first composition; without it no key reaches the handler.
    LaunchedEffect(Unit) {
        requester.requestFocus()
    }
    // The focus requester comes before focusable so it attaches to this box, letting onKeyEvent
    // see remote keys.
    Box(
        Modifier
            .fillMaxSize()
            .background(MahjongColors.bg)
            .focusRequester(requester)
            .focusable()
            .onKeyEvent { ui.onKey(it) }
    ) {
        val game = ui.game
        // A missing game always falls back to the menu, even when the phase says otherwise.
        if (ui.phase != MjPhase.MENU && game != null) {
            MahjongPlay(ui, game)
        } else {
            MahjongMenu(ui)
        }
    }
}
