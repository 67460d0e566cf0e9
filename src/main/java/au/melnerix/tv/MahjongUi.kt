package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import au.melnerix.tv.OdFocus.mahjongMoves
import au.melnerix.tv.OdFocus.mahjongPath

/** The screen's phases: menu, play, pause, no moves left, board cleared. */
enum class MjPhase { MENU, PLAYING, PAUSED, STUCK, WON }

/** Board sizes offered in the menu, in cells, with the label shown for each. */
enum class MahjongSize(@JvmField val cols: Int, @JvmField val rows: Int, val label: String) {
    SMALL(8, 4, "Easy"),
    MEDIUM(10, 5, "Medium"),
    LARGE(12, 6, "Hard"),
}

/** How a tile is drawn: plain, under the cursor, picked, picked and under the cursor, or hinted. */
enum class TileLook { PLAIN, CURSOR, PICKED, PICKED_CURSOR, HINT }

/** The timed effects of the board: the deal's clock and the flash of a cleared pair's path. */
enum class MahjongEffect { DEAL, FLASH }

class MahjongUi(
    val prefs: MahjongPrefs,
    val sounds: CalmSounds,
    val onExit: () -> Unit,
) {
    val gameState = mutableStateOf<MahjongGame?>(restoreGame())
    private var gameState2 by gameState
    val sizeState = mutableStateOf(restoreSize())
    private var sizeState2 by sizeState
    val soundState = mutableStateOf(prefs.sound)
    private var soundState2 by soundState

    val showTimerState = mutableStateOf(prefs.p.getBoolean("timer", true))
    private var showTimerState2 by showTimerState
    val phaseState = mutableStateOf(MjPhase.MENU)
    private var phaseState2 by phaseState

    // Index of the focused tile, -1 for none.
    val cursorState = mutableIntStateOf(-1)
    var cursor by cursorState
    val pickedState = mutableIntStateOf(-1)
    var picked by pickedState

    // A standing matchable pair pointed out by the Hint button.
    val hintState = mutableStateOf<Pair<Int, Int>?>(null)

    val flashState = mutableStateOf<Pair<Int, Int>?>(null)
    var flash by flashState
    val flashKeyState = mutableIntStateOf(0)

    // Bumped on every change to the board so that it is drawn again.
    val frameState = mutableIntStateOf(0)
    var frame by frameState

    // Selected row on the menu, pause and end screens.
    val menuIdxState = mutableIntStateOf(0)
    var menuIdx by menuIdxState
    val pauseIdxState = mutableIntStateOf(0)
    var pauseIdx by pauseIdxState
    val endIdxState = mutableIntStateOf(0)
    var endIdx by endIdxState
    val newBestState = mutableStateOf(false)
    private var newBest by newBestState

    val ok = OkPress()

    val game get() = gameState2
    val size get() = sizeState2
    val phase get() = phaseState2
    val showTimer get() = showTimerState2
    val sound get() = soundState2
    val hint get() = hintState.value
    val flashKey get() = flashKeyState.intValue

    /** Back steps out of the current screen (MahjongUiAction kind 1). */
    fun back() = MahjongUiAction(this, 1)()

    /** Saves the game and releases the sounds when the screen goes (PremiumClipDispose kind 10). */
    fun dispose() = PremiumClipDispose(10, this).dispose()

    /**
     * "Carry on" is listed only while a game exists and is not yet won.
     */
    val menuRows: List<String>
        get() = listOfNotNull(
            if (game?.won == false) "carry" else null,
            "new",
            "size",
            "timer",
            "sound",
            "leave",
        )

    fun pauseRows(): List<Pair<String, String?>> = listOf(
        "Carry on" to null,
        "Hint" to null,
        "Undo" to null,
        "New ${game?.size?.label?.lowercase() ?: ""} deal" to null,
        "Timer" to if (showTimer) "Shown" else "Hidden",
        "Menu" to null,
    )

    fun stuckRows(): List<String> = listOf(
        if ((3 - (game?.shuffles ?: 0)).coerceAtLeast(0) > 0 && game?.won == false) {
            "Shuffle (${(3 - (game?.shuffles ?: 0)).coerceAtLeast(0)} left)"
        } else {
            null
        },
        "Undo",
        "New deal",
    ).filterNotNull()

    fun start(game: MahjongGame) {
        gameState2 = game
        picked = -1
        hintState.value = null
        flash = null
        cursor = game.nearestTile(0)
        save()
        frame += 1
        phaseState2 = MjPhase.PLAYING
    }

    fun newDeal() = start(deal(game?.size ?: size))

    /** Remote keys: the D-pad moves through the rows or over the board, OK chooses; OK held while playing asks for a hint. */
    fun onKey(e: KeyEvent): Boolean {
        val key = e.key
        if (key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter) {
            return ok.handle(e, { press() }, MahjongUiAction(this, 0))
        }
        if (e.type != KeyEventType.KeyDown) return false
        val dx = when (key) { Key.DirectionLeft -> -1; Key.DirectionRight -> 1; else -> 0 }
        val dy = when (key) { Key.DirectionUp -> -1; Key.DirectionDown -> 1; else -> 0 }
        if (dx == 0 && dy == 0) return false
        when (phase) {
            // Left and Right change the size when the size row is focused.
            MjPhase.MENU -> if (dy != 0) menuIdx = Math.floorMod(menuIdx + dy, menuRows.size)
                else if (menuRows.getOrNull(menuIdx) == "size") cycleSize(dx)
            MjPhase.PAUSED -> pauseIdx = Math.floorMod(pauseIdx + dy, pauseRows().size)
            MjPhase.STUCK -> endIdx = Math.floorMod(endIdx + dy, stuckRows().size)
            MjPhase.PLAYING -> moveCursor(dx, dy)
            MjPhase.WON -> {}
        }
        return true
    }

    // OK on the focused row or tile.
    private fun press() {
        when (phase) {
            MjPhase.MENU -> when (menuRows.getOrNull(menuIdx)) {
                "carry" -> game?.let { start(it) }
                "new" -> start(deal(size))
                "size" -> cycleSize(1)
                "timer" -> toggleTimer()
                "sound" -> toggleSound()
                "leave" -> onExit()
            }
            // Rows as pauseRows lists them.
            MjPhase.PAUSED -> when (pauseIdx) {
                0 -> phaseState2 = MjPhase.PLAYING
                1 -> showHint()
                2 -> undo()
                3 -> newDeal()
                4 -> toggleTimer()
                else -> back()
            }
            MjPhase.STUCK -> when (stuckRows().getOrNull(endIdx)) {
                "Undo" -> undo()
                "New deal" -> newDeal()
                else -> shuffle()
            }
            MjPhase.WON -> back()
            MjPhase.PLAYING -> pick(cursor)
        }
    }

    // The first OK picks a tile; a second on a same-faced tile joined by a path of up to two turns takes the pair.
    private fun pick(i: Int) {
        val now = game ?: return
        if (!now.present(i)) return
        val first = picked
        when {
            first < 0 -> { picked = i; sounds.pick() }
            first == i -> { picked = -1; sounds.move() }
            now.faces[first] == now.faces[i] && mahjongPath(now.size.cols, now.size.rows, first, i, now.faces) != null -> {
                now.taken += Triple(first, i, now.faces[i])
                now.faces[first] = -1
                now.faces[i] = -1
                picked = -1
                flash = first to i
                flashKeyState.intValue += 1
                sounds.good()
                afterChange()
            }
            else -> { picked = i; sounds.nope() }
        }
        frame += 1
    }

    // Moves the cursor to the next tile in the direction, skipping empty cells; stays put at the edge.
    private fun moveCursor(dx: Int, dy: Int) {
        val now = game ?: return
        val cols = now.size.cols
        val from = if (now.present(cursor)) cursor else now.nearestTile(0)
        var x = from % cols + dx
        var y = from / cols + dy
        while (x in 0 until cols && y in 0 until now.size.rows) {
            if (now.present(y * cols + x)) {
                cursor = y * cols + x
                sounds.move()
                frame += 1
                return
            }
            x += dx
            y += dy
        }
    }

    // Deals the tiles that are left onto their own cells again, one face per remaining pair.
    private fun shuffle() {
        val now = game ?: return
        val cells = now.faces.indices.filter { now.present(it) }
        val values = cells.map { now.faces[it] }.sorted().filterIndexed { k, _ -> k % 2 == 0 }
        now.shuffles += 1
        OdFocus.mahjongDeal(now.faces, now.size.cols, now.size.rows, cells, values)
        picked = -1
        phaseState2 = MjPhase.PLAYING
        afterChange()
    }

    /** A new deal of [size]: every cell filled, faces in pairs, kept only once mahjongDeal finds it solvable. */
    fun deal(size: MahjongSize): MahjongGame {
        val tiles = IntArray(size.cols * size.rows)
        // Faces 0..33 in turn, one value per pair.
        val values = List(tiles.size / 2) { it % 34 }
        while (OdFocus.mahjongDeal(tiles, size.cols, size.rows, tiles.indices.toList(), values.shuffled()) == null) Unit
        return MahjongGame(size, tiles)
    }

    fun cycleSize(delta: Int) {
        val all = MahjongSize.entries
        // floorMod wraps both ways, so stepping back from the first size lands on the last.
        sizeState2 = all[Math.floorMod(size.ordinal + delta, all.size)]
        prefs.p.edit().putString("size", size.name).apply()
    }

    fun afterChange() {
        val now = game ?: return
        val size = now.size
        frame += 1
        hintState.value = null
        cursor = now.nearestTile(cursor)
        if (now.won) {
            sounds.win()
            val secs = now.seconds
            val best = prefs.bestTime(size)
            // A stored best of 0 means no best yet, so the first clear of a size always counts as
            // a new best.
            newBest = best == 0L || secs < best
            prefs.p.edit()
                .putInt("cleared_${size.name}", prefs.p.getInt("cleared_${size.name}", 0) + 1)
                .also { if (newBest) it.putLong("time_${size.name}", secs) }
                .apply()
            // A won game is not kept for resuming, and the return skips save().
            prefs.saved = null
            endIdx = 0
            phaseState2 = MjPhase.WON
            return
        } else if (mahjongMoves(size.cols, size.rows, now.faces).firstOrNull() == null) {
            endIdx = 0
            phaseState2 = MjPhase.STUCK
        }
        save()
    }

    fun save() {
        val now = game ?: return
        prefs.saved = if (now.won) null else buildString {
            append("C1|")
            append(now.size.name)
            append('|')
            append(now.faces.joinToString(","))
            append('|')
            append(now.shuffles)
            append('|')
            append(now.seconds)
            append('|')
            // Each taken pair is written as "a,b,face", where face is the one both tiles held.
            append(now.taken.joinToString(";") { "${it.first},${it.second},${it.third}" })
        }
    }

    // Saved as "C1|size|faces|shuffles|seconds|taken", taken pairs split by ';'.
    private fun restoreGame(): MahjongGame? {
        val saved = prefs.p.getString("saved", null) ?: return null
        // Any malformed field throws, and the whole restore falls back to null. A won game is
        // dropped the same way.
        return runCatching {
            val parts = saved.split("|")
            require(parts[0] == "C1")
            val sized = MahjongSize.valueOf(parts[1])
            val faces = parts[2].split(",").map(String::toInt).toIntArray()
            require(faces.size == sized.cols * sized.rows)
            faces.forEach { require(it in -1..33) }
            MahjongGame(sized, faces).also {
                it.shuffles = parts[3].toInt()
                it.seconds = parts[4].toLong()
                // With no moves taken the last field is empty, and splitting it would feed "" to
                // toInt.
                if (parts.size > 5 && parts[5].isNotEmpty()) {
                    parts[5].split(";").forEach { taken ->
                        val fields = taken.split(",").map(String::toInt)
                        it.taken += Triple(fields[0], fields[1], fields[2])
                    }
                }
            }
        }.getOrNull()?.takeIf { !it.won }
    }

    private fun restoreSize() = runCatching {
        MahjongSize.valueOf(prefs.p.getString("size", null)!!)
    }.getOrDefault(MahjongSize.MEDIUM)

    fun showHint() {
        hintState.value = game?.let { mahjongMoves(it.size.cols, it.size.rows, it.faces).firstOrNull() }
        val spotted = hintState.value
        if (spotted != null) {
            cursor = spotted.first
            sounds.good()
        } else {
            sounds.nope()
        }
        phaseState2 = MjPhase.PLAYING
        frame += 1
    }

    fun toggleTimer() {
        showTimerState2 = !showTimer
        prefs.p.edit().putBoolean("timer", showTimer).apply()
    }

    fun toggleSound() {
        soundState2 = !soundState2
        prefs.sound = soundState2
        sounds.on = soundState2
    }

    fun undo() {
        val now = game
        // The move is popped before the check. With no game or no history only the refusal sound
        // plays.
        val move = now?.taken?.removeLastOrNull()
        if (now == null || move == null) {
            sounds.nope()
            return
        }
        val (a, b, face) = move
        // Both tiles of the pair get back the face they shared.
        now.faces[a] = face
        now.faces[b] = face
        picked = -1
        sounds.move()
        phaseState2 = MjPhase.PLAYING
        // Rechecks for a stuck board, then saves and redraws with the restored pair.
        afterChange()
    }
}
