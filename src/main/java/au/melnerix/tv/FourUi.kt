package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.delay

/** The screen's phases: TV_MOVE while the TV thinks, ENDING holds the last drop before OVER. */
enum class FourPhase { MENU, PLAYING, TV_MOVE, PAUSED, ENDING, OVER }

/** How far ahead the TV looks. */
enum class FourLevel(val label: String, val depth: Int) {
    EASY("Easy", 1),
    MEDIUM("Medium", 3),
    HARD("Hard", 5),
}

/** UI state for Four in a Row: you are player 1, the TV player 2; who starts alternates. */
class FourUi(
    val prefs: FourPrefs,
    val sounds: CalmSounds,
    val onExit: () -> Unit,
) {
    var phase by mutableStateOf(FourPhase.MENU)
    var game by mutableStateOf<FourGame?>(null)
    /** A missing or unknown saved level falls back to MEDIUM. */
    var level by mutableStateOf(
        runCatching { FourLevel.valueOf(prefs.p.getString("level", null)!!) }.getOrDefault(FourLevel.MEDIUM)
    )
    var sound by mutableStateOf(prefs.sound)
    /** The column your next disc drops into. */
    var col by mutableIntStateOf(3)
    var frame by mutableIntStateOf(0)
    private var youFirst = true

    val menu = CalmMenu()
    val panel = CalmMenu()
    val ok = OkPress()

    fun menuRows(): List<GameMenuRow> = listOfNotNull(
        game?.takeIf { !it.over }?.let { g -> GameMenuRow("Carry on", null) { resume(g) } },
        GameMenuRow("New game", null) { newGame() },
        GameMenuRow("Level", level.label) {
            level = OdFocus.cycle(FourLevel.entries, level, it)
            prefs.p.edit().putString("level", level.name).apply()
        },
        GameMenuRow("Sound", if (sound) "On" else "Off") { sound = !sound; prefs.sound = sound; sounds.on = sound },
        GameMenuRow("Leave", null) { onExit() },
    )

    fun panelRows(): List<GameMenuRow> = when (phase) {
        FourPhase.PAUSED -> listOf(
            GameMenuRow("Carry on", null) { game?.let { resume(it) } },
            GameMenuRow("New game", null) { newGame() },
            GameMenuRow("Menu", null) { menu.idx = 0; phase = FourPhase.MENU },
        )
        FourPhase.OVER -> listOf(
            GameMenuRow("Play again", null) { newGame() },
            GameMenuRow("Menu", null) { menu.idx = 0; phase = FourPhase.MENU },
        )
        else -> emptyList()
    }

    /** Back to the game: your turn, or the TV's. */
    private fun resume(g: FourGame) {
        phase = if (g.turn == 1) FourPhase.PLAYING else FourPhase.TV_MOVE
    }

    fun newGame() {
        val g = FourGame(if (youFirst) 1 else 2)
        youFirst = !youFirst
        game = g
        col = 3
        frame++
        sounds.pick()
        resume(g)
    }

    /** The remote: left and right pick the column, OK drops; the menus as usual. */
    fun onKey(e: KeyEvent): Boolean = OdFocus.routeRemote(e, ok, ::dpad, ::okShort) {}

    fun dpad(dx: Int, dy: Int) {
        when (phase) {
            FourPhase.MENU -> menu.dpad(menuRows(), dx, dy)
            FourPhase.PAUSED, FourPhase.OVER -> panel.dpad(panelRows(), dx, dy)
            FourPhase.PLAYING -> if (dx != 0) col = (col + dx).coerceIn(0, 6) else return
            else -> return
        }
        sounds.move()
    }

    fun okShort() {
        when (phase) {
            FourPhase.MENU -> menu.ok(menuRows())
            FourPhase.PAUSED, FourPhase.OVER -> panel.ok(panelRows())
            FourPhase.PLAYING -> {
                val g = game ?: return
                // A full column refuses the disc.
                if (g.drop(col) < 0) { sounds.nope(); return }
                frame++
                sounds.move()
                phase = if (g.over) FourPhase.ENDING else FourPhase.TV_MOVE
            }
            else -> {}
        }
    }

    /** Back: the menu leaves, play pauses, a paused game carries on, the results go to the menu. */
    fun back() {
        when (phase) {
            FourPhase.MENU -> onExit()
            FourPhase.PLAYING, FourPhase.TV_MOVE -> { panel.idx = 0; phase = FourPhase.PAUSED }
            FourPhase.PAUSED -> game?.let { resume(it) }
            FourPhase.ENDING -> {}
            FourPhase.OVER -> { menu.idx = 0; phase = FourPhase.MENU }
        }
    }

    /** The TV's turn: after a moment's thought it drops its disc. */
    suspend fun tvMove() {
        val g = game ?: return
        delay(450)
        if (phase != FourPhase.TV_MOVE) return
        g.drop(choose(g))
        frame++
        sounds.pick()
        phase = if (g.over) FourPhase.ENDING else FourPhase.PLAYING
    }

    /**
     * The TV's column: a drop that wins, else one that stops your win, else the best by a
     * look-ahead of the level's depth.
     */
    fun choose(g: FourGame): Int {
        val board = g.cells.copyOf()
        val tv = g.turn
        val open = ArrayList(FourAi.ORDER.filter { landingRow(board, it) >= 0 })
        FourAi.winningDrop(board, tv, open)?.let { return it }
        FourAi.winningDrop(board, 3 - tv, open)?.let { return it }
        var best = open.first()
        var bestScore = Int.MIN_VALUE
        for (c in open) {
            val cell = landingRow(board, c) * 7 + c
            board[cell] = tv
            val score = -FourAi.negamax(3 - tv, level.depth - 1, -2_000_000, 2_000_000, board)
            board[cell] = 0
            if (score > bestScore) { bestScore = score; best = c }
        }
        return best
    }

    /** Counts the result for the level, then shows the results panel after a moment. */
    suspend fun ending() {
        val g = game ?: return
        when (g.winner) {
            1 -> { prefs.add("won", level); sounds.win() }
            2 -> { prefs.add("lost", level); sounds.nope() }
            else -> { prefs.add("drawn", level); sounds.good() }
        }
        delay(1300)
        panel.idx = 0
        phase = FourPhase.OVER
    }
}
