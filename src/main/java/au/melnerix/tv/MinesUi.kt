package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.delay

/** The board sizes: width, height and mines. */
enum class MinesLevel(val w: Int, val h: Int, val mines: Int, val label: String) {
    EASY(9, 9, 10, "Easy"),
    MEDIUM(16, 16, 40, "Medium"),
    HARD(30, 16, 99, "Hard"),
}

/** How a tile is drawn. */
enum class MinesLook { HIDDEN, OPEN, FLAG, MINE, BOOM, WRONG_FLAG }

/** The screen's phases: ENDING holds the finished board a moment before the OVER panel. */
enum class MinesPhase { MENU, PLAYING, PAUSED, ENDING, OVER }

/** UI state for the Mines screen: phase, board, settings and menus. */
class MinesUi(
    val prefs: MinesPrefs,
    val sounds: CalmSounds,
    val onExit: () -> Unit,
) {
    var phase by mutableStateOf(MinesPhase.MENU)
    var game by mutableStateOf<MinesGame?>(null)
    /**
     * Falls back to EASY when no level is saved or the saved name matches no entry.
     */
    var level by mutableStateOf(
        runCatching { MinesLevel.valueOf(prefs.p.getString("level", null)!!) }.getOrDefault(MinesLevel.EASY)
    )
    var sound by mutableStateOf(prefs.sound)
    var frame by mutableIntStateOf(0)
    var cursor by mutableIntStateOf(0)
    var newBest by mutableStateOf(false)
    val menu = CalmMenu()
    val panel = CalmMenu()

    val ok = OkPress()

    /** Waits a moment, then moves on to the game-over panel. */
    suspend fun ending() {
        // The board stays on screen for 1.3 seconds before the panel replaces it.
        delay(1300)
        // The game-over panel always opens on its first row.
        panel.idx = 0
        phase = MinesPhase.OVER
    }

    fun newGame() {
        val g = MinesGame(level)
        game = g
        // The cursor starts on the middle tile, e.g. 9 wide by 9 high gives 4*9+4 = 40.
        cursor = (g.h / 2) * g.w + g.w / 2
        newBest = false
        frame += 1
        sounds.pick()
        phase = MinesPhase.PLAYING
    }

    /** The remote: the D-pad moves, OK opens, a held OK plants or lifts a flag. */
    fun onKey(e: KeyEvent): Boolean = OdFocus.routeRemote(e, ok, ::dpad, ::okShort, ::okLong)

    /** Back: the menu leaves, play pauses, a paused game carries on, the results go to the menu. */
    fun back() {
        when (phase) {
            MinesPhase.MENU -> onExit()
            MinesPhase.PLAYING -> { panel.idx = 0; phase = MinesPhase.PAUSED }
            MinesPhase.PAUSED -> phase = MinesPhase.PLAYING
            MinesPhase.ENDING -> {}
            MinesPhase.OVER -> { menu.idx = 0; phase = MinesPhase.MENU }
        }
    }

    /** D-pad: the menus move their focus; in play the cursor moves a tile, stopping at the edges. */
    fun dpad(dx: Int, dy: Int) {
        when (phase) {
            MinesPhase.MENU -> menu.dpad(menuRows(), dx, dy)
            MinesPhase.PAUSED, MinesPhase.OVER -> panel.dpad(panelRows(), dx, dy)
            MinesPhase.ENDING -> return
            MinesPhase.PLAYING -> {
                val g = game ?: return
                val x = (cursor % g.w + dx).coerceIn(0, g.w - 1)
                val y = (cursor / g.w + dy).coerceIn(0, g.h - 1)
                cursor = y * g.w + x
                frame += 1
            }
        }
        sounds.move()
    }

    /**
     * OK: picks in the menus; in play it opens the tile, or on an open number whose flags are all
     * planted it opens the tiles round it.
     */
    fun okShort() {
        when (phase) {
            MinesPhase.MENU -> menu.ok(menuRows())
            MinesPhase.PAUSED, MinesPhase.OVER -> panel.ok(panelRows())
            MinesPhase.ENDING -> {}
            MinesPhase.PLAYING -> {
                val g = game ?: return
                val targets = if (g.open[cursor]) {
                    val around = g.neighbours(cursor)
                    if (g.count[cursor] == 0 || around.count { g.flag[it] } != g.count[cursor]) { sounds.nope(); return }
                    around.filter { !g.open[it] && !g.flag[it] }
                } else listOf(cursor)
                var result = MinesGame.Result.NOTHING
                for (t in targets) {
                    val r = g.reveal(t)
                    if (r != MinesGame.Result.NOTHING) result = r
                    if (r == MinesGame.Result.BOOM || r == MinesGame.Result.WON) break
                }
                frame += 1
                when (result) {
                    MinesGame.Result.NOTHING -> sounds.nope()
                    MinesGame.Result.OPENED -> sounds.pick()
                    MinesGame.Result.BOOM -> { sounds.nope(); phase = MinesPhase.ENDING }
                    MinesGame.Result.WON -> {
                        sounds.win()
                        // A time is kept when it beats the level's best (or is the first).
                        val best = prefs.best(g.level)
                        if (best == 0L || g.seconds < best) {
                            prefs.p.edit().putLong("best_${g.level.name}", g.seconds).apply()
                            newBest = true
                        }
                        phase = MinesPhase.ENDING
                    }
                }
            }
        }
    }

    /** A held OK in play plants a flag on a closed tile, or lifts it. */
    fun okLong() {
        val g = game ?: return
        if (phase != MinesPhase.PLAYING || g.open[cursor]) return
        g.flag[cursor] = !g.flag[cursor]
        frame += 1
        sounds.pick()
    }

    fun panelRows(): List<GameMenuRow> = when (phase) {
        MinesPhase.PAUSED -> listOf(
            GameMenuRow("Carry on", null) { phase = MinesPhase.PLAYING },
            GameMenuRow("New game", null) { newGame() },
            GameMenuRow("Menu", null) { menu.idx = 0; phase = MinesPhase.MENU },
        )
        MinesPhase.OVER -> listOf(
            GameMenuRow("Play again", null) { newGame() },
            GameMenuRow("Menu", null) { menu.idx = 0; phase = MinesPhase.MENU },
        )
        else -> emptyList()
    }

    fun menuRows(): List<GameMenuRow> = buildList {
        val g = game
        // Carry on is offered only while an unfinished game exists.
        if (g != null && !g.over) add(GameMenuRow("Carry on", null) { phase = MinesPhase.PLAYING })
        add(GameMenuRow("New game", null) { newGame() })
        add(GameMenuRow("Level", level.label) {
            // The row's argument is handed to cycle, and the new level is saved at once.
            level = OdFocus.cycle(MinesLevel.entries, level, it)
            prefs.p.edit().putString("level", level.name).apply()
        })
        add(GameMenuRow("Sound", if (sound) "On" else "Off") {
            // Sound is kept in step in three places: this state, the prefs and the sound player.
            sound = !sound; prefs.sound = sound; sounds.on = sound
        })
        add(GameMenuRow("Leave", null) { onExit() })
    }
}
