/*
 * Runs a match-three gems game from a TV remote and keeps its screen state as Compose state. Key
 * presses go through onKey to dpad and okShort, which act on the menu, the pause and game-over
 * panel, or the board, depending on phase. On the board, GemsHand turns each press into a
 * GemsMove, and react plays its sound and starts any swap animation in fx. resolve then plays
 * cascades until the board settles, running any swap queued meanwhile; each round waits while the
 * game is paused. Bumping ver after a change is how the state shows that something moved.
 */
package au.melnerix.tv

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class GemsUi(
    val prefs: GemsPrefs,
    val sounds: CalmSounds,
    val onExit: () -> Unit,
) {
    var phase by mutableStateOf(GemsPhase.MENU)
    /**
     * A missing saved mode makes the !! throw and an unknown name makes valueOf throw; runCatching
     * turns either into TIMED.
     */
    var mode by mutableStateOf(
        runCatching { GemsMode.valueOf(prefs.p.getString("mode", null)!!) }
            .getOrDefault(GemsMode.TIMED)
    )
    var sound by mutableStateOf(prefs.sound)
    var hint: GemsMove? by mutableStateOf(null)
    var message: String? by mutableStateOf(null)
    var timeLeft by mutableIntStateOf(0)
    var newBest by mutableStateOf(false)
    var frame by mutableIntStateOf(0)
    var ver by mutableIntStateOf(0)
    var cascades by mutableIntStateOf(0)

    /**
     * Not Compose state; newGame replaces it with one sized to the new board.
     */
    var fx = GemsFx(8, 8)
    var game: GemsGame? by mutableStateOf(null)
    var hand: GemsHand? = null
    /**
     * The best score when the game began, so keepBest can tell this game beat it even after
     * saveBest has raised the stored best.
     */
    var startBest = 0

    val menu = CalmMenu()
    val panel = CalmMenu()

    val ok = OkPress()

    val timed: Boolean get() = mode == GemsMode.TIMED

    /**
     * listOfNotNull drops the null row, so "Carry on" is offered only for an untimed game that
     * still exists.
     */
    fun menuRows() = listOfNotNull(
        if (game != null && !timed) GameMenuRow("Carry on", null) { phase = GemsPhase.PLAYING } else null,
        GameMenuRow("Play", null) { newGame() },
        GameMenuRow("Mode", mode.label) { dir ->
            mode = OdFocus.cycle(GemsMode.entries, mode, dir)
            prefs.p.edit().putString("mode", mode.name).apply()
            // Dropping the game hides "Carry on", so a game can't be resumed under a different
            // mode.
            game = null
        },
        GameMenuRow("Sound", if (sound) "On" else "Off") {
            // The toggle is kept in three places: the menu state, prefs and the sound player.
            sound = !sound; prefs.sound = sound; sounds.on = sound
        },
        GameMenuRow("Leave", null) { onExit() },
    )

    fun panelRows(): List<GameMenuRow> = when (phase) {
        // A timed game can't be ended early from the pause panel, only restarted or left.
        GemsPhase.PAUSED -> listOfNotNull(
            GameMenuRow("Carry on", null) { phase = GemsPhase.PLAYING },
            GameMenuRow("Start again", null) { newGame() },
            if (!timed) GameMenuRow("End game", null) { endGame() } else null,
            GameMenuRow("Menu", null) { toMenu() },
        )
        GemsPhase.OVER -> listOf(
            GameMenuRow("Play again", null) { newGame() },
            GameMenuRow("Menu", null) { game = null; toMenu() },
        )
        else -> emptyList()
    }

    fun back() {
        when (phase) {
            GemsPhase.MENU -> onExit()
            GemsPhase.PLAYING -> {
                // with a gem held, back only lets go of it
                if (hand?.letGo() == true) { ver++; return }
                // The pause panel always opens on its first row.
                panel.idx = 0
                phase = GemsPhase.PAUSED
            }
            // Leaving the game-over screen drops the finished game.
            GemsPhase.OVER -> { game = null; toMenu() }
            else -> toMenu()
        }
    }

    /** The frame loop runs while a game is being played. */
    val canRun: Boolean get() = phase == GemsPhase.PLAYING

    /** Drops the pops and labels that have run their course and redraws; true while any is left. */
    fun bursts(): Boolean {
        // Each list drops the entries its expiry predicate flags; frame is bumped on every call,
        // not only when something is removed.
        fx.pops.removeAll(PopExpiry(fx))
        fx.labels.removeAll(LabelExpiry(fx))
        frame++
        return fx.pops.isNotEmpty() || fx.labels.isNotEmpty()
    }

    /** The remote: the d-pad moves the cursor (or swaps the held gem that way), OK picks up, drops or swaps. */
    fun onKey(e: KeyEvent): Boolean = OdFocus.routeRemote(e, ok, ::dpad, ::okShort) {}

    fun dpad(dx: Int, dy: Int) {
        when (phase) {
            GemsPhase.MENU -> { menu.dpad(menuRows(), dx, dy); sounds.move() }
            GemsPhase.PAUSED, GemsPhase.OVER -> { panel.dpad(panelRows(), dx, dy); sounds.move() }
            GemsPhase.PLAYING -> {
                val hand = hand ?: return
                val g = hand.game
                // The cursor is a flat index, y * w + x. On a board 8 wide, cursor 27 is x 3, y 3;
                // dx 1 gives x 4, so to is 28.
                val x = hand.cursor % g.w + dx
                val y = hand.cursor / g.w + dy
                // Off the board the cursor stays put.
                if (x !in 0 until g.w || y !in 0 until g.h) { react(hand, GemsMove.MOVED, true); return }
                val to = y * g.w + x
                val held = hand.selected
                // The cursor moves to the target first; with a gem held, that gem is swapped into
                // the target cell.
                hand.cursor = to
                react(hand, if (held != null) hand.swap(held, to) else GemsMove.MOVED, false)
            }
        }
    }

    fun okShort() {
        when (phase) {
            GemsPhase.MENU -> menu.ok(menuRows())
            GemsPhase.PAUSED, GemsPhase.OVER -> panel.ok(panelRows())
            GemsPhase.PLAYING -> {
                val hand = hand ?: return
                val held = hand.selected
                // OK on an empty hand picks up the cursor gem, on the held gem lets it go, and
                // anywhere else swaps the held gem with the cursor cell.
                react(hand, when (held) {
                    null -> { hand.selected = hand.cursor; GemsMove.PICKED }
                    hand.cursor -> { hand.letGo(); GemsMove.LET_GO }
                    else -> hand.swap(held, hand.cursor)
                }, false)
            }
        }
    }

    fun react(hand: GemsHand, move: GemsMove, blocked: Boolean) {
        // Branches on the enum's position, so reordering GemsMove changes which sound and
        // animation each move gets; an ordinal above 7 throws.
        when (move.ordinal) {
            0, 2, 3, 7 -> sounds.move()
            1 -> if (blocked) sounds.nope() else sounds.move()
            // The swapped pair and fx.now are recorded so the drawing can animate the swap from
            // that moment.
            4 -> {
                // the swap animates forward
                hand.lastSwap?.let { (a, b) ->
                    fx.swapA = a; fx.swapB = b; fx.swapBack = false; fx.swapStart = fx.now
                }
                sounds.move()
            }
            5 -> {
                // the swap animates there and back
                hand.lastSwap?.let { (a, b) ->
                    fx.swapA = a; fx.swapB = b; fx.swapBack = true; fx.swapStart = fx.now
                }
                sounds.nope()
            }
            6 -> sounds.pick()
            else -> throw NoWhenBranchMatchedException()
        }
        // Every reaction bumps ver, even one that changed nothing on the board.
        ver++
    }

    suspend fun awaitPlaying() {
        // Returns at once if already playing; otherwise suspends until phase becomes PLAYING.
        snapshotFlow { phase }.first { it == GemsPhase.PLAYING }
    }

    suspend fun resolve() {
        val current = game ?: return
        val hand = hand ?: return
        // Does nothing unless the hand marks a move as in play.
        if (!hand.playing) return
        while (true) {
            delay(190)
            playCascade(current)
            // A timed game that has run out ends the loop here.
            if (!afterCascade(current)) return
            val board = hand.game
            var move: GemsMove? = null
            // A swap queued during the cascade is looked at only once the board settles, and
            // hand.playing is cleared first.
            if (board.stage == GemsStage.SETTLED) {
                hand.playing = false
                // a queued swap only goes ahead if both gems are still the ones that were picked
                val queued = hand.queued
                if (queued != null) {
                    hand.queued = null
                    val cells = board.cells
                    move = if (cells[queued.from] == queued.fromKind && cells[queued.to] == queued.toKind) {
                        hand.swap(queued.from, queued.to)
                    } else {
                        GemsMove.DROPPED
                    }
                }
            }
            if (move == null) return
            react(hand, move, false)
            // Only a successful swap loops again, to play that swap's own cascade; any other
            // result ends here.
            if (move != GemsMove.SWAPPED) return
        }
    }

    suspend fun playCascade(board: GemsGame) {
        while (board.stage != GemsStage.SETTLED) {
            // Checked at the start of every round, so pausing freezes the cascade between rounds.
            awaitPlaying()

            // clear the matches
            val cells = board.cells
            // The popped cells' kinds are read before the cells are set to -1, so the pops and
            // sparks keep their colours.
            val popped = board.findMatches().associateWith { cells[it] }
            val before = board.score
            val matches = board.findMatches()
            board.fell.fill(0)
            if (matches.isEmpty()) {
                if (board.stage == GemsStage.MATCHED) board.stage = GemsStage.SETTLED
            } else {
                board.combo++
                if (board.combo > board.bestCombo) board.bestCombo = board.combo
                // Each cleared cell scores 10 times the combo, plus 20 for exactly four cells or
                // 50 for five or more. Four cells on combo 2 score 4 * 10 * 2 + 20 = 100.
                board.score += matches.size * 10 * board.combo +
                    when {
                        matches.size >= 5 -> 50
                        matches.size == 4 -> 20
                        else -> 0
                    }
                // -1 marks an empty cell for the fall below.
                for (cell in matches) cells[cell] = -1
                board.stage = GemsStage.CLEARED
            }

            for ((cell, kind) in popped) {
                fx.pops.add(GemsPop(cell, kind, fx.now))
                val sparks = fx.sparks
                val sx = cell % fx.w + 0.5f
                val sy = cell / fx.w + 0.5f
                val random = fx.random
                // a ring of seven sparks, spread a little at random
                for (i in 0 until 7) {
                    // Sparks stop at 240; each popped cell adds up to seven.
                    if (sparks.count == 240) break
                    // Spark i sits in slot i of seven around the circle, pushed forward by up to
                    // 0.7 of a slot.
                    val angle = (random.nextFloat() * 0.7f + i) * 2f * PI.toFloat() / 7
                    val speed = random.nextFloat() * 2.4f + 2.2f
                    val n = sparks.count++
                    sparks.x[n] = sx
                    sparks.y[n] = sy
                    sparks.vx[n] = cos(angle) * speed
                    // The -1.2 gives each spark an upward kick, since row numbers grow toward the
                    // bottom where gems fall.
                    sparks.vy[n] = sin(angle) * speed - 1.2f
                    sparks.age[n] = 0f
                    sparks.life[n] = random.nextFloat() * 0.3f + 0.4f
                    sparks.size[n] = random.nextFloat() * 0.05f + 0.045f
                    sparks.kind[n] = kind
                }
            }

            val gained = board.score - before
            val popCells = popped.keys
            val w = fx.w
            if (popCells.isNotEmpty()) {
                // The score label sits at the mean of the popped cells' centres; cells 0 and 2 on
                // a board 8 wide give cx (0 + 2) / 2 + 0.5 = 1.5.
                val cx = popCells.sumOf { it % w }.toFloat() / popCells.size + 0.5f
                val cy = popCells.sumOf { it / w }.toFloat() / popCells.size + 0.5f
                fx.labels.add(GemsLabel("+$gained", cx, cy, fx.now, 900L, false))
            }

            val combo = board.combo
            if (combo > 1) {
                // Only one big combo label shows at a time.
                fx.labels.removeAll { it.big }
                fx.labels.add(GemsLabel("Combo \u00d7$combo", fx.w / 2f, fx.h / 2f, fx.now, 1100L, true))
                sounds.good()
                // In a timed game each round past the first adds one to timeLeft.
                if (timed) timeLeft++
            } else {
                sounds.pick()
            }
            ver++
            delay(230)

            // let the gems fall, then fill the gaps from the top
            val h = board.h
            val fell = board.fell
            for (x in 0 until board.w) {
                var to = h - 1
                // Gems are packed down each column from the bottom, and fell records how far each
                // one dropped; a gem at row 6 above an empty row 7 moves to 7 with fell 1.
                for (y in h - 1 downTo 0) {
                    val kind = cells[y * board.w + x]
                    if (kind >= 0) {
                        cells[to * board.w + x] = kind
                        fell[to * board.w + x] = to - y
                        to--
                    }
                }
                for (y in to downTo 0) cells[y * board.w + x] = -1
            }
            if (board.stage == GemsStage.CLEARED) board.stage = GemsStage.FALLEN
            for (x in 0 until board.w) {
                var empty = 0
                // Counts the empty cells at the top of the column; each new gem there gets that
                // count as its fall, so all of them drop in from above the board. Two empties fill
                // rows 0 and 1, each with fell 2.
                while (empty < h && cells[empty * board.w + x] < 0) empty++
                for (y in empty - 1 downTo 0) {
                    cells[y * board.w + x] = board.random.nextInt(board.kinds)
                    fell[y * board.w + x] = empty
                }
            }
            // New matches after the refill mark the board MATCHED, so the loop runs another round
            // as a chain.
            board.stage = if (board.findMatches().isNotEmpty()) GemsStage.MATCHED else GemsStage.SETTLED
            fell.copyInto(fx.fallRows)
            fx.fallStart = fx.now
            // Waits for the fall animation before the next round.
            delay(fx.fallMs())
        }
    }

    /** Returns false once a timed game has run out. */
    suspend fun afterCascade(board: GemsGame): Boolean {
        if (board.score > prefs.best(mode)) prefs.saveBest(mode, board.score)
        // With no move left, the gems are shuffled up to 200 times until there is no ready match
        // and a move exists; if that fails, board.fill takes over.
        if (board.hint() == null) {
            message = "No moves left - shuffling"
            delay(900)
            awaitPlaying()
            val cells = board.cells
            val gems = cells.toMutableList()
            var tries = 0
            do {
                gems.shuffle(board.random)
                gems.forEachIndexed { i, kind -> cells[i] = kind }
                tries++
            } while ((board.findMatches().isNotEmpty() || board.hint() == null) && tries < 200)
            if (board.findMatches().isNotEmpty() || board.hint() == null) board.fill()
            board.fell.fill(0)
            board.stage = GemsStage.SETTLED
            // the whole board drops in from the top
            IntArray(board.size) { board.h }.copyInto(fx.fallRows)
            fx.fallStart = fx.now
            message = null
            delay(fx.fallMs())
        }
        awaitPlaying()
        // The clock is checked only after a cascade.
        if (timed && timeLeft <= 0) {
            endGame()
            return false
        }
        return true
    }

    fun newGame() {
        val next = GemsGame()
        cascades = 0
        // the cursor starts at the middle of the board
        hand = GemsHand(next, (next.h / 2 - 1) * next.w + next.w / 2 - 1)
        fx = GemsFx(next.w, next.h)
        game = next
        hint = null; message = null; newBest = false
        startBest = prefs.best(mode)
        // Set in untimed mode too; only timed games end when it reaches zero.
        timeLeft = mode.seconds
        ver++
        sounds.pick()
        phase = GemsPhase.PLAYING
    }

    fun endGame() {
        keepBest(); sounds.win()
        panel.idx = 0; phase = GemsPhase.OVER
    }

    fun toMenu() {
        keepBest()
        // A held gem is let go so it isn't still held if play comes back to this game.
        hand?.letGo()
        menu.idx = 0; phase = GemsPhase.MENU
    }

    fun keepBest() {
        val g = game ?: return
        if (g.score > prefs.best(mode)) prefs.saveBest(mode, g.score)
        // A score of zero never counts as a new best.
        newBest = g.score > startBest && g.score > 0
    }

}
