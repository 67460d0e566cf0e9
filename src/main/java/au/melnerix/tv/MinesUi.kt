package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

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
