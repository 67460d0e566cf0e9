/*
 * Runs a 2048 game for a TV remote, keeping the game, the screen phase, the best score and the
 * sound switch as Compose state so the screen redraws when they change. Key presses reach dpad,
 * which either moves focus through the rows built by menuRows and panelRows or slides the board
 * during PLAYING. Each board change bumps frame and ends in save, which writes the game to prefs
 * in the form savedGame reads back when the class is built.
 */
package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import kotlin.random.Random

enum class Twenty48Phase { MENU, PLAYING, PAUSED, WON, OVER }

class Twenty48Ui(
    val prefs: Twenty48Prefs,
    val sounds: CalmSounds,
    val onExit: () -> Unit,
) {
    /**
     * Filled from prefs at construction, so a saved unfinished game is there to carry on from the
     * menu.
     */
    private var gameState by mutableStateOf(savedGame())
    val game: Twenty48Game? get() = gameState

    private var phaseState by mutableStateOf(Twenty48Phase.MENU)
    var phase: Twenty48Phase
        get() = phaseState
        set(value) { phaseState = value }

    /** Bumped on every board change. */
    var frame by mutableIntStateOf(0)

    /**
     * False only after undo, so the board jumps back instead of animating; slides and new games
     * set it true again.
     */
    var animate by mutableStateOf(true)
        private set

    private var bestState by mutableIntStateOf(prefs.best)
    val best: Int get() = bestState

    private var soundState by mutableStateOf(prefs.sound)
    val sound: Boolean get() = soundState

    val menu = CalmMenu()
    val panel = CalmMenu()
    val ok = OkPress()

    /** Restores a game saved as "score|keepGoing|grid"; null if missing, broken or empty. */
    private fun savedGame(): Twenty48Game? {
        // For example "120|0|2,0,4,..." gives score 120 and keepGoing false, since anything other
        // than "1" counts as false; a short or non-numeric string throws and is caught below.
        val raw = prefs.saved ?: return null
        return try {
            val parts = raw.split("|")
            val score = parts[0].toInt()
            val keep = parts[1] == "1"
            val g = Twenty48Game(Random)
            g.setGrid(parts[2].split(",").map { it.toInt() }.toIntArray())
            g.score = score
            g.keepGoing = keep
            g.takeIf { it.tiles.isNotEmpty() }
        } catch (e: Throwable) {
            null
        }
    }

    fun save() {
        val g = gameState
        // A finished game clears the save, so the next start has no game to carry on.
        prefs.saved = if (g == null || g.over) null
        else "${g.score}|${if (g.keepGoing) 1 else 0}|${g.grid().joinToString(",")}"
    }

    fun newGame() {
        // Every field is reset before the two spawns, so the new board starts with two tiles, no
        // score and nothing to undo.
        gameState = Twenty48Game(Random).also {
            it.tiles = emptyList()
            it.ghosts = emptyList()
            it.score = 0
            it.moves = 0
            it.keepGoing = false
            it.undoTiles = null
            it.spawn()
            it.spawn()
        }
        animate = true
        frame++
        save()
        sounds.pick()
        phaseState = Twenty48Phase.PLAYING
    }

    fun menuRows() = buildList {
        // Carry on is offered only while the game exists and is not over.
        gameState?.let { g ->
            if (!g.over) add(GameMenuRow("Carry on") { phaseState = Twenty48Phase.PLAYING })
        }
        add(GameMenuRow("New game") { newGame() })
        // The toggle is written to prefs and to the sounds at once, so it holds across restarts.
        add(GameMenuRow("Sound", if (soundState) "On" else "Off") {
            soundState = !soundState
            prefs.sound = soundState
            sounds.on = soundState
        })
        add(GameMenuRow("Leave") { onExit() })
    }

    fun panelRows() = buildList {
        when (phaseState) {
            Twenty48Phase.PAUSED -> {
                add(GameMenuRow("Carry on") { phaseState = Twenty48Phase.PLAYING })
                // Undo is offered only while one saved step exists; undo clears it, so just one
                // move can be taken back.
                gameState?.takeIf { it.undoTiles != null }?.let {
                    add(GameMenuRow("Undo last move") {
                        undo()
                        phaseState = Twenty48Phase.PLAYING
                    })
                }
                add(GameMenuRow("New game") { newGame() })
                add(GameMenuRow("Menu") { toMenu() })
            }
            Twenty48Phase.WON -> {
                add(GameMenuRow("Keep going") {
                    gameState?.keepGoing = true
                    save()
                    phaseState = Twenty48Phase.PLAYING
                })
                add(GameMenuRow("New game") { newGame() })
                add(GameMenuRow("Menu") { toMenu() })
            }
            Twenty48Phase.OVER -> {
                gameState?.takeIf { it.undoTiles != null }?.let {
                    add(GameMenuRow("Undo last move") {
                        undo()
                        phaseState = Twenty48Phase.PLAYING
                    })
                }
                add(GameMenuRow("New game") { newGame() })
                add(GameMenuRow("Menu") { toMenu() })
            }
            else -> {}
        }
    }

    /** The remote: the D-pad slides (or moves in the menus), OK picks, a held OK undoes. */
    fun onKey(e: KeyEvent): Boolean =
        OdFocus.routeRemote(e, ok, ::dpad, PatienceUiOnKey2(10, this), PatienceUiOnKey2(11, this))

    /** Back: the menu leaves, play pauses, the panels go to the menu. */
    fun back() = PatienceUiOnKey2(9, this).invoke()

    /**
     * D-pad: in the menus it moves the focus; in play it slides the board. A slide that moves
     * anything spawns a tile, keeps the best, saves, and ends at 2048 (unless going on) or when no
     * move is left.
     */
    fun dpad(dx: Int, dy: Int) {
        when (phaseState) {
            Twenty48Phase.MENU -> { menu.dpad(menuRows(), dx, dy); return }
            Twenty48Phase.PAUSED, Twenty48Phase.WON, Twenty48Phase.OVER -> { panel.dpad(panelRows(), dx, dy); return }
            Twenty48Phase.PLAYING -> {}
        }
        val g = gameState ?: return
        // Horizontal input wins, and no movement counts as down: dx -1 with dy 1 gives LEFT, and
        // dx 0 with dy 0 gives DOWN.
        val slide = when {
            dx < 0 -> Slide.LEFT
            dx > 0 -> Slide.RIGHT
            dy < 0 -> Slide.UP
            else -> Slide.DOWN
        }
        val before = g.score
        // A slide that moves nothing changes no state and does not save.
        if (!g.slide(slide)) { sounds.nope(); return }
        animate = true
        frame++
        if (g.score > before) sounds.good() else sounds.move()
        if (g.score > bestState) { bestState = g.score; prefs.best = g.score }
        when {
            // Winning is checked before game over, so a board reaching 2048 that is also full
            // shows the win panel; both reset the panel focus to its first row.
            g.maxTile >= 2048 && !g.keepGoing -> { sounds.win(); panel.idx = 0; phaseState = Twenty48Phase.WON }
            g.over -> { sounds.nope(); panel.idx = 0; phaseState = Twenty48Phase.OVER }
        }
        // When the game is over, this save clears the stored game.
        save()
    }

    fun toMenu() {
        save()
        menu.idx = 0
        phaseState = Twenty48Phase.MENU
    }

    fun undo() {
        val g = gameState ?: return
        val undoTiles = g.undoTiles
        if (undoTiles == null) {
            sounds.nope()
            return
        }
        g.tiles = undoTiles
        g.ghosts = emptyList()
        g.score = g.undoScore
        // Kept at zero or above, so an undo with no moves counted does not go negative.
        g.moves = (g.moves - 1).coerceAtLeast(0)
        g.undoTiles = null
        animate = false
        frame++
        save()
        sounds.move()
    }
}
