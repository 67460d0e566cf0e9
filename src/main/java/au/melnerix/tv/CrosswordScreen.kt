package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The letter picker's keys, in the order the OK action reads them: A to Z, Clear, Done. */
val PICK_KEYS: List<String> = ('A'..'Z').map { it.toString() } + listOf("Clear", "Done")

/** The menu rows by key; the OK action acts on "play", "sound" and "leave", the D-pad on "puzzle". */
private val CROSSWORD_MENU = listOf("play", "puzzle", "sound", "leave")

/** The pause panel's actions by the index the OK action reads (0 only returns to the board). */
private val CROSSWORD_ACTIONS = listOf(
    "Carry on", "Check word", "Check grid", "Reveal letter", "Reveal word", "Reveal grid", "Start again", "Menu",
)

/** Saves the game in progress under progress_<id> in the form the menu's "play" reads back:
 *  id|letters ('.' for blank)|wrong cells|revealed cells|cursor|A or D|seconds. A solved puzzle
 *  keeps no progress. */
fun crosswordScreenSave(game: MutableState<*>, prefs: CrosswordPrefs) {
    val g = game.value as CrosswordGame? ?: return
    prefs.saveProgress(
        g.puzzle.id,
        if (g.solved) null else listOf(
            g.puzzle.id, String(g.letters).replace(' ', '.'), g.wrong.joinToString(","),
            g.revealed.joinToString(","), g.cursor, if (g.across) "A" else "D", g.seconds,
        ).joinToString("|"),
    )
}

/** Shows [text] under the clue; a new message number restarts the screen's timer that clears it. */
fun crosswordScreenSay(message: MutableState<Any?>, messageSeq: MutableIntState, text: String) {
    message.value = text
    messageSeq.intValue = messageSeq.intValue + 1
}

/** After every change of the letters: redraw; a full, right grid is solved (kept as solved_<id>,
 *  its progress dropped) and shows the solved panel. */
fun crosswordScreenChanged(
    game: MutableState<Any?>,
    phase: MutableState<Any?>,
    message: MutableState<Any?>,
    redraw: MutableIntState,
    messageSeq: MutableIntState,
    sounds: CalmSounds,
    prefs: CrosswordPrefs,
) {
    redraw.intValue = redraw.intValue + 1
    val g = game.value as CrosswordGame? ?: return
    if (!g.solved) return
    prefs.p.edit().putBoolean("solved_" + g.puzzle.id, true).apply()
    crosswordScreenSave(game, prefs)
    crosswordScreenSay(message, messageSeq, "Solved!")
    sounds.win()
    phase.value = CrosswordPhase.SOLVED
}

/** Moves the cursor to the next open square in (dx, dy), over blocks; it stays put at the edge.
 *  Where no entry runs the current way through the new square, the direction turns. */
fun crosswordStep(game: CrosswordGame, dx: Int, dy: Int) {
    val puzzle = game.puzzle
    var r = game.cursor / puzzle.width + dy
    var c = game.cursor % puzzle.width + dx
    while (r in 0 until puzzle.height && c in 0 until puzzle.width) {
        val i = r * puzzle.width + c
        if (!puzzle.isBlock(i)) {
            game.cursor = i
            if (puzzle.entryAt(i, game.across) == null) game.across = !game.across
            return
        }
        r += dy
        c += dx
    }
}

/**
 * Crossword: the menu (play the chosen puzzle, carrying on its saved progress), the grid with the
 * clue lists, the letter picker, the actions panel (check, reveal, start again, menu) and the
 * solved panel. OK acts through OnDemandScreen53ExternalSyntheticLambda7 (classId 1), hold OK
 * through SnakeActionLambda (classId 1); Back is DashboardLambda10's crossword branch.
 */
@Composable
fun CrosswordScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { CrosswordPrefs(context, "crossword") }
    val sounds = remember { CalmSounds().apply { on = prefs.sound } }
    DisposableEffect(Unit) { onDispose { sounds.release() } }
    val game = remember { mutableStateOf<Any?>(null) }
    val phase = remember { mutableStateOf<Any?>(CrosswordPhase.MENU) }
    val sound = remember { mutableStateOf<Any?>(prefs.sound) }
    val message = remember { mutableStateOf<Any?>(null) }
    val menuIndex = remember { mutableIntStateOf(0) }
    // The menu opens on the puzzle played last.
    val puzzleIndex = remember {
        mutableIntStateOf(CrosswordPuzzles.ALL.indexOfFirst { it.id == prefs.p.getString("last", null) }.coerceAtLeast(0))
    }
    val redraw = remember { mutableIntStateOf(0) }
    val pickIndex = remember { mutableIntStateOf(0) }
    val messageSeq = remember { mutableIntStateOf(0) }
    val actionIndex = remember { mutableIntStateOf(0) }
    val ok = remember { OkPress() }
    val press = OnDemandScreen53ExternalSyntheticLambda7(
        CROSSWORD_MENU, prefs, sounds, onBack, game, phase, menuIndex, puzzleIndex, redraw, sound, pickIndex,
        message, messageSeq, actionIndex,
    )
    val hold = SnakeActionLambda(phase, game, message, redraw, messageSeq, sounds, prefs)
    // The clock runs and the game saves itself every 15 seconds while the grid is in play.
    val open = phase.value == CrosswordPhase.PLAYING || phase.value == CrosswordPhase.PICKING
    @Suppress("UNCHECKED_CAST")
    LaunchedEffect(open) { crosswordTicker(game as MutableState<CrosswordGame?>, open, prefs) }
    // A message shows for three seconds.
    LaunchedEffect(messageSeq.intValue) {
        delay(3000)
        message.value = null
    }
    val onMove: (Int, Int) -> Unit = { dx, dy ->
        val g = game.value as CrosswordGame?
        when (phase.value as CrosswordPhase) {
            CrosswordPhase.MENU -> if (dy != 0) {
                menuIndex.intValue = (menuIndex.intValue + dy).mod(CROSSWORD_MENU.size)
                sounds.move()
            } else if (CROSSWORD_MENU[menuIndex.intValue] == "puzzle") {
                puzzleIndex.intValue = (puzzleIndex.intValue + dx).mod(CrosswordPuzzles.ALL.size)
                sounds.move()
            }
            CrosswordPhase.PLAYING -> if (g != null) {
                crosswordStep(g, dx, dy)
                redraw.intValue = redraw.intValue + 1
                sounds.move()
            }
            CrosswordPhase.PICKING -> pickIndex.intValue = gridStep(pickIndex.intValue, PICK_KEYS.size, 7, dx, dy)
            CrosswordPhase.PAUSED -> if (dy != 0) actionIndex.intValue = (actionIndex.intValue + dy).mod(CROSSWORD_ACTIONS.size)
            CrosswordPhase.SOLVED -> {}
        }
    }
    val onKey: (KeyEvent) -> Boolean = { e -> OdFocus.routeRemote(e, ok, onMove, press, hold) }
    // Back (DashboardLambda10, classId 4): the menu leaves, play opens the actions, the picker
    // closes, the actions and the solved panel save and go to the menu.
    val back: () -> Unit = {
        when ((phase.value as CrosswordPhase).ordinal) {
            0 -> onBack()
            1 -> {
                actionIndex.intValue = 0
                phase.value = CrosswordPhase.PAUSED
            }
            2 -> phase.value = CrosswordPhase.PLAYING
            3, 4 -> {
                crosswordScreenSave(game, prefs)
                menuIndex.intValue = 0
                phase.value = CrosswordPhase.MENU
            }
        }
    }
    OdFocus.GameKeyBox(CrosswordColors.bg, onKey, back) {
        val g = game.value as CrosswordGame?
        val p = CrosswordColors.palette
        if (phase.value == CrosswordPhase.MENU || g == null) {
            CrosswordMenu(menuIndex.intValue, puzzleIndex.intValue, sound.value as Boolean, prefs)
        } else {
            Row(
                Modifier.fillMaxSize().padding(horizontal = 60.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(48.dp),
            ) {
                Column(Modifier.width(400.dp)) {
                    Text("CROSSWORD", color = p.accent, fontSize = 44.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
                    Text(g.puzzle.title, color = p.dim, fontSize = 28.sp)
                    Spacer(Modifier.height(24.dp))
                    // Read so the time and the clue follow every key.
                    redraw.intValue
                    OdFocus.GameStat("Time", calmClock(g.seconds), p)
                    OdFocus.GameStat("Solved", "${prefs.solvedCount} of ${CrosswordPuzzles.ALL.size}", p)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "${g.entry.number} ${if (g.entry.across) "Across" else "Down"}: ${g.entry.clue}",
                        color = p.text, fontSize = 28.sp,
                    )
                    (message.value as String?)?.let { Text(it, color = p.accent, fontSize = 28.sp, fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.height(20.dp))
                    OdFocus.GameHelp("OK: type a letter\nHold OK: across / down\nBack: check, reveal, menu", p)
                }
                CrosswordGrid(g, redraw.intValue)
                ClueLists(g)
            }
            when (phase.value) {
                CrosswordPhase.PICKING -> CalmOverlay { LetterPicker(pickIndex.intValue) }
                // The panels only show the rows; the OK action acts on the focused index.
                CrosswordPhase.PAUSED -> OdFocus.GamePanel(
                    "Paused", CROSSWORD_ACTIONS.map { GameMenuRow(it) {} }, actionIndex.intValue, p,
                    "${g.puzzle.title}  \u00b7  ${calmClock(g.seconds)}",
                )
                CrosswordPhase.SOLVED -> OdFocus.GamePanel(
                    "Solved!", listOf(GameMenuRow("Next puzzle") {}), 0, p,
                    "${g.puzzle.title} in ${calmClock(g.seconds)}",
                )
                else -> {}
            }
        }
    }
}

/** The menu: Play (or carry on the saved grid), the puzzle with its solved mark, Sound, Leave. */
@Composable
fun CrosswordMenu(menuIndex: Int, puzzleIndex: Int, sound: Boolean, prefs: CrosswordPrefs) {
    val puzzle = CrosswordPuzzles.ALL[puzzleIndex]
    val saved = prefs.p.getString("progress_" + puzzle.id, null) != null
    val rows = CROSSWORD_MENU.map { key ->
        when (key) {
            "play" -> GameMenuRow(if (saved) "Carry on" else "Play") {}
            "puzzle" -> GameMenuRow("Puzzle", puzzle.title + if (prefs.solved(puzzle.id)) " \u2713" else "") {}
            "sound" -> GameMenuRow("Sound", if (sound) "On" else "Off") {}
            else -> GameMenuRow("Leave") {}
        }
    }
    OdFocus.GameMenuScreen(
        "Crossword", "Fill the grid from the clues.", rows, menuIndex, CrosswordColors.palette,
        listOf(
            "${prefs.solvedCount} of ${CrosswordPuzzles.ALL.size} puzzles solved",
            "\u25c0 \u25b6 picks a puzzle  \u00b7  OK types a letter  \u00b7  Back for check and reveal",
        ),
    ) {}
}

/** The grid: blocks, the current entry and the cursor marked, entry numbers, the letters typed
 *  (wrong ones and revealed ones in their colours). */
@Composable
fun CrosswordGrid(game: CrosswordGame, redraw: Int) {
    val puzzle = game.puzzle
    val word = game.entry.cells
    val cell = (720 / maxOf(puzzle.width, puzzle.height)).coerceAtMost(120).dp
    Column(Modifier.background(CrosswordColors.block).padding(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (r in 0 until puzzle.height) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (c in 0 until puzzle.width) {
                    val i = r * puzzle.width + c
                    val bg = when {
                        puzzle.isBlock(i) -> CrosswordColors.block
                        i == game.cursor -> CrosswordColors.cursor
                        i in word -> CrosswordColors.word
                        else -> CrosswordColors.square
                    }
                    Box(Modifier.size(cell).background(bg)) {
                        if (puzzle.numbers[i] > 0) {
                            Text(puzzle.numbers[i].toString(), color = CrosswordColors.number, fontSize = 18.sp,
                                modifier = Modifier.padding(start = 6.dp, top = 2.dp))
                        }
                        if (!puzzle.isBlock(i) && game.letters[i] != ' ') {
                            Text(
                                game.letters[i].toString(),
                                color = when (i) {
                                    in game.wrong -> CrosswordColors.wrong
                                    in game.revealed -> CrosswordColors.revealed
                                    else -> CrosswordColors.letter
                                },
                                fontSize = 52.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The across and down clues, the current entry's marked. */
@Composable
fun ClueLists(game: CrosswordGame) {
    val p = CrosswordColors.palette
    val current = game.entry
    Column(Modifier.width(520.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (across in listOf(true, false)) {
            Text(if (across) "ACROSS" else "DOWN", color = p.accent, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp, modifier = Modifier.padding(top = 12.dp))
            game.puzzle.entries.filter { it.across == across }.forEach {
                Text("${it.number}  ${it.clue}", color = if (it === current) p.text else p.dim, fontSize = 22.sp,
                    fontWeight = if (it === current) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

/** The letter picker: A to Z, Clear and Done in rows of seven, the focused key marked. */
@Composable
fun LetterPicker(pickIndex: Int) {
    val p = CrosswordColors.palette
    Column(
        Modifier.background(p.panel, RoundedCornerShape(28.dp)).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PICK_KEYS.chunked(7).forEachIndexed { row, keys ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                keys.forEachIndexed { col, key ->
                    val focused = row * 7 + col == pickIndex
                    Box(
                        Modifier.size(if (key.length > 1) 150.dp else 84.dp, 84.dp)
                            .background(if (focused) p.accent else p.card, RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(key, color = if (focused) p.onAccent else p.text, fontSize = if (key.length > 1) 28.sp else 40.sp,
                            fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
