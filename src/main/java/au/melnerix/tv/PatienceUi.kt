package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlin.random.Random

enum class PatiencePhase { MENU, PLAYING, PAUSED, WON, AUTO }

class PatienceUi(
    val prefs: PatiencePrefs,
    val sounds: CalmSounds,
    val onExit: () -> Unit,
) {
    var game by mutableStateOf(loadSavedGame())
    var phase by mutableStateOf(PatiencePhase.MENU)

    /** bumped on every change to the board */
    var frame by mutableIntStateOf(0)

    private var draw by mutableIntStateOf(prefs.p.getInt("draw", 1))
    private var sound by mutableStateOf(prefs.sound)

    var focus by mutableIntStateOf(6) // 0 is the stock, 6-12 the tableau
    var focusIdx by mutableIntStateOf(0)
    var held by mutableStateOf<Int?>(null)
    var heldIdx by mutableIntStateOf(0)

    private fun loadSavedGame(): PatienceGame? {
        val s = prefs.p.getString("saved", null) ?: return null
        return try {
            val head = s.split("|", limit = 2)
            // Saved text is "drawCount|snapshot", as written by changed(). The limit of 2 keeps
            // any later "|" in the snapshot. The board is kept only if piles 0 to 12 hold 52 cards
            // in all. Any parse error gives null, and the menu then offers no "Carry on".
            PatienceGame(head[0].toInt(), null).also { it.restore(head[1]) }
                .takeIf { g -> (0..12).sumOf { g.pile(it).size } == 52 }
        } catch (e: Throwable) {
            null
        }
    }

    val menu = CalmMenu()
    val panel = CalmMenu()
    val ok = OkPress()

    /** called after every move: a won game ends, a board with no stock, no waste and every tableau card face up in order starts the auto-finish */
    fun afterMove() {
        val g = game ?: return
        // Each pile must have ranks falling strictly toward its top, with suits ignored. For
        // example, values 12 then 11 give ranks 13 then 12.
        val deadBoard = !g.won && g.stock.isEmpty() && g.waste.isEmpty() &&
                g.tableau.withIndex().all { (p, pile) ->
                    pile.isEmpty() ||
                            (g.down[p] == 0 && (1 until pile.size).all { pile[it] % 13 + 1 < pile[it - 1] % 13 + 1 })
                }
        when {
            deadBoard -> { held = null; phase = PatiencePhase.AUTO }
            g.won -> win()
            else -> {}
        }
    }

    /** the cascade: card by card, lowest first */
    suspend fun autoFinish() {
        val g = game ?: return
        while (true) {
            // Only pile 1 and tableau piles 6 to 12 are tried, never the stock. Taking the lowest
            // rank first sends an ace before a two.
            val target = ((6..12) + 1).filter { g.foundationFor(it) != null }
                .minByOrNull { g.pile(it).last() % 13 + 1 } ?: break // of the moves open, lowest card first
            // A refused move ends the loop so it cannot spin forever on the same pile.
            if (g.foundationFor(target)?.let { g.move(target, g.pile(target).lastIndex, it) } != true) break
            frame++
            sounds.move()
            // At 110 ms a step, roughly nine cards move each second.
            delay(110)
        }
        if (g.won) win() else phase = PatiencePhase.PLAYING // stuck: back to the player
    }

    /** Runs what a phase starts: the auto-finish cascade in AUTO. */
    suspend fun onPhase() = coroutineScope { TuneSuspendLambda_15(this@PatienceUi).invoke(this) }

    /** The remote: D-pad moves, OK picks up and puts down, a held OK sends home or undoes. */
    fun onKey(e: KeyEvent): Boolean =
        OdFocus.routeRemote(e, ok, ::dpad, PatienceUiOnKey2(0, this), PatienceUiOnKey2(4, this))

    /** Back: puts a held card back, pauses, or leaves the panels for the menu. */
    fun back() = PatienceUiOnKey2(3, this).invoke()

    /**
     * D-pad: in the menus it moves the focus; at the table left and right go from pile to pile
     * along the top row (stock, waste, the four foundations) or the seven columns, down goes from
     * the top row to the column below and through a column's face-up cards, up goes back.
     */
    fun dpad(dx: Int, dy: Int) {
        when (phase) {
            PatiencePhase.MENU -> { menu.dpad(menuRows(), dx, dy); return }
            PatiencePhase.PAUSED, PatiencePhase.WON -> { panel.dpad(panelRows(), dx, dy); return }
            PatiencePhase.AUTO -> return
            PatiencePhase.PLAYING -> {}
        }
        val g = game ?: return
        // Top piles sit in columns 0, 1 and 3..6 over the tableau; column 2 has none.
        val topCols = listOf(0, 1, 3, 4, 5, 6)
        if (focus < 6) {
            val col = topCols[TOP_PILES.indexOf(focus)]
            when {
                dx != 0 -> {
                    val i = (TOP_PILES.indexOf(focus) + dx).coerceIn(0, TOP_PILES.lastIndex)
                    focusOn(TOP_PILES[i])
                }
                dy > 0 -> focusOn(6 + col)
                else -> return
            }
        } else {
            val col = focus - 6
            val firstUp = g.down[col]
            when {
                dx != 0 -> focusOn(6 + (col + dx).coerceIn(0, 6))
                // Without a card in hand the cursor walks the face-up run before leaving it.
                dy < 0 && held == null && focusIdx > firstUp -> focusIdx--
                dy < 0 -> focusOn(TOP_PILES[topCols.indexOfLast { it <= col }])
                dy > 0 && held == null && focusIdx < g.tableau[col].lastIndex -> focusIdx++
                else -> return
            }
        }
        sounds.move()
    }

    fun changed() {
        frame++
        val g = game
        // Clearing the save when there is no game or the game is won stops it being offered again.
        prefs.saved = if (g == null || g.won) null else "${g.drawCount}|${g.snapshot()}"
    }

    fun focusOn(pile: Int) {
        focus = pile
        // An empty pile gives -1. With no game at all it gives 0.
        focusIdx = (game?.pile(pile)?.size ?: 1) - 1
    }

    fun menuRows(): List<GameMenuRow> {
        val resumable = game?.takeIf { !it.won }
        return listOfNotNull(
            resumable?.let { g ->
                GameMenuRow("Carry on (draw ${if (g.drawCount == 3) "three" else "one"})", null) {
                    held = null
                    phase = PatiencePhase.PLAYING // the restored board may already be ready to finish
                    afterMove()
                }
            },
            GameMenuRow("New game", null) { newGame() },
            GameMenuRow("Draw", if (draw == 3) "Three cards" else "One card") {
                draw = if (draw == 3) 1 else 3
                // The setting applies only from the next newGame(). A resumed game keeps its own
                // drawCount.
                prefs.p.edit().putInt("draw", draw).apply()
            },
            GameMenuRow("Sound", if (sound) "On" else "Off") {
                sound = !sound
                prefs.sound = sound
                sounds.on = sound
            },
            GameMenuRow("Leave", null) { onExit() },
        )
    }

    fun newGame() {
        game = PatienceGame(draw, Random)
        held = null
        focusOn(6)
        changed()
        sounds.pick()
        phase = PatiencePhase.PLAYING
    }

    fun panelRows(): List<GameMenuRow> = when (phase) {
        PatiencePhase.PAUSED -> listOfNotNull(
            GameMenuRow("Carry on", null) { phase = PatiencePhase.PLAYING },
            game?.takeIf { it.history.isNotEmpty() }?.let {
                GameMenuRow("Undo last move", null) { undo(); phase = PatiencePhase.PLAYING }
            },
            GameMenuRow("New game", null) { newGame() },
            GameMenuRow("Menu", null) { held = null; menu.idx = 0; phase = PatiencePhase.MENU },
        )
        PatiencePhase.WON -> listOf(
            GameMenuRow("Deal again", null) { newGame() },
            GameMenuRow("Menu", null) { held = null; menu.idx = 0; phase = PatiencePhase.MENU },
        )
        PatiencePhase.AUTO, PatiencePhase.PLAYING, PatiencePhase.MENU -> emptyList()
    }

    fun undo() {
        val g = game ?: return
        val last = g.history.removeLastOrNull()
        if (last == null) {
            sounds.nope()
            return
        }
        // Undo restores the last whole-board snapshot. Nothing else of the move is reversed.
        g.restore(last)
        held = null
        // The index is reset to the top of the same pile, since that pile's size may have changed.
        focusOn(focus)
        changed()
        sounds.move()
    }

    fun win() {
        sounds.win()
        // Wins are counted separately for each draw count, using the current setting if there is
        // no game.
        val cards = game?.drawCount ?: draw
        prefs.p.edit().putInt("wins_$cards", prefs.wins(cards) + 1).apply()
        prefs.saved = null
        panel.idx = 0
        phase = PatiencePhase.WON
    }
}
