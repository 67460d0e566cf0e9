/*
 * Runs the Sudoku screen, with every piece of state held in remembered Compose states and [phase]
 * choosing what is drawn. A game is read back from prefs when the screen opens. Entering MAKING
 * builds a puzzle on a background dispatcher and then moves to PLAYING. Keys go to
 * SudokuKeyHandler, which is handed all the states, and Back is handled here. Board changes go
 * through onSudokuChanged, which bumps [frame] so the board redraws and then writes the game to
 * prefs as one pipe-separated string that loadSudoku parses.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The difficulty: how many clues a new puzzle keeps. */
enum class SudokuLevel(val label: String, val clues: Int) {
    /**
     * The entry name is what saveSudoku writes and loadSudoku reads back with valueOf, so renaming
     * an entry makes older saves fail to read and load as no game.
     */
    EASY("Easy", 38),
    MEDIUM("Medium", 32),
    HARD("Hard", 27),
}

/** The screen's phases, in the order the Back action reads them. */
enum class SudokuPhase { MENU, MAKING, PLAYING, PICKING, PAUSED, DONE }

/** Saves the game in progress as "level|seconds|mistakes|solution|givens|values|notes". */
fun saveSudoku(game: MutableState<SudokuGame?>, prefs: SudokuPrefs) {
    // With no game, nothing is written and any earlier save stays as it was.
    val g = game.value ?: return
    // A solved game clears the save. The solution, givens and values each take one character per
    // cell. Notes are comma-joined ints because a bitmask can run to several digits: digits 1 and
    // 3 give 2 + 8 = 10.
    prefs.saved = if (g.solved) null else listOf(
        g.level.name, g.seconds.toString(), g.mistakes.toString(),
        g.solution.joinToString(""), g.givens.joinToString("") { if (it) "1" else "0" },
        g.values.joinToString(""), g.notes.joinToString(","),
    ).joinToString("|")
}

/** A game saved by [saveSudoku], or null when there is none or it doesn't read. */
fun loadSudoku(text: String?): SudokuGame? = runCatching {
    // A null text fails at text!! and any short or malformed field throws. runCatching turns
    // either case into null. Each digit is its character minus '0', so '7' gives 7.
    val f = text!!.split("|")
    SudokuGame(
        SudokuLevel.valueOf(f[0]),
        IntArray(81) { f[3][it] - '0' },
        BooleanArray(81) { f[4][it] == '1' },
        IntArray(81) { f[5][it] - '0' },
        f[6].split(",").map { it.toInt() }.toIntArray(),
    ).also { it.seconds = f[1].toLong(); it.mistakes = f[2].toInt() }
}.getOrNull()

/** After every change on the board: redraw and save. */
fun onSudokuChanged(frame: androidx.compose.runtime.MutableIntState, game: MutableState<SudokuGame?>, prefs: SudokuPrefs) {
    // The board and picker read frame, and this bump is what makes them redraw after a change
    // inside the game, since changes inside the game don't signal Compose.
    frame.intValue++
    saveSudoku(game, prefs)
}

/** Sudoku: the menu, a new puzzle made off the main thread, play with the number picker, the
 *  clock, pause and the solved screen; a game in progress is saved and carried on. */
@Composable
fun SudokuScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { SudokuPrefs(context, "sudoku") }
    val sounds = remember { CalmSounds().apply { on = prefs.sound } }
    // The sound player is released when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { sounds.release() } }
    val phase = remember { mutableStateOf(SudokuPhase.MENU) }
    val level = remember {
        mutableStateOf(runCatching { SudokuLevel.valueOf(prefs.p.getString("level", null)!!) }.getOrDefault(SudokuLevel.EASY))
    }
    val showMistakes = remember { mutableStateOf(prefs.p.getBoolean("mistakes", true)) }
    val showTimer = remember { mutableStateOf(prefs.p.getBoolean("timer", true)) }
    val sound = remember { mutableStateOf(prefs.sound) }
    // The screen resumes the saved game, or starts with none when the save is missing or
    // unreadable.
    val game = remember { mutableStateOf(loadSudoku(prefs.saved)) }
    val menuIdx = remember { mutableIntStateOf(0) }
    // Cell index is row * 9 + column, so 40 is row 4, column 4, the centre cell.
    val cursor = remember { mutableIntStateOf(40) }
    val pickIdx = remember { mutableIntStateOf(0) }
    val notesMode = remember { mutableStateOf(false) }
    val frame = remember { mutableIntStateOf(0) }
    // Null until a game ends; the solved panel adds its note only when this is true.
    val newBest = remember { mutableStateOf<Boolean?>(null) }
    val pauseIdx = remember { mutableIntStateOf(0) }
    val ok = remember { OkPress() }
    // "carry" is offered while a game is in progress.
    val menuRows = ArrayList(listOfNotNull(
        if (game.value?.solved == false) "carry" else null, "new", "level", "mistakes", "timer", "sound", "leave",
    ))
    // menuRows and the handler are rebuilt on each composition, so row ids track whether "carry"
    // exists. Indices shift with it: "new" is row 1 with carry and row 0 without.
    val onKey = SudokuKeyHandler(ok, menuRows, prefs, sounds, onExit, phase, menuIdx, level, showMistakes, showTimer,
        sound, game, cursor, pickIdx, notesMode, frame, newBest, pauseIdx)

    // A new puzzle is made off the main thread, then play starts on its first empty cell.
    LaunchedEffect(phase.value) {
        // The effect restarts on every phase change but acts only on MAKING.
        if (phase.value != SudokuPhase.MAKING) return@LaunchedEffect
        // If the phase changes while the puzzle is being built, the effect is cancelled and this
        // result is never applied.
        val g = withContext(Dispatchers.Default) { generateSudoku(level) }
        game.value = g
        // indexOfFirst gives -1 when no cell is empty, and coerceAtLeast puts the cursor on cell 0
        // instead.
        cursor.intValue = g.values.indexOfFirst { it == 0 }.coerceAtLeast(0)
        notesMode.value = false
        newBest.value = null
        // The new puzzle is saved at once, so leaving right away still keeps it.
        saveSudoku(game, prefs)
        sounds.pick()
        phase.value = SudokuPhase.PLAYING
    }
    // The clock runs while playing.
    LaunchedEffect(phase.value == SudokuPhase.PLAYING) {
        // Keyed on the boolean, the clock restarts only when play starts or stops. Moving between
        // other phases, such as PICKING to PAUSED, leaves it alone.
        runSudokuClock(phase.value == SudokuPhase.PLAYING, game, prefs, frame, ::saveSudoku)
    }
    // Back: the menu leaves, play pauses, the picker closes, a pause or the end saves and goes to
    // the menu.
    val onBack: () -> Unit = {
        when (phase.value) {
            SudokuPhase.MENU -> onExit()
            // Back does nothing while a puzzle is being made.
            SudokuPhase.MAKING -> {}
            SudokuPhase.PLAYING -> { pauseIdx.intValue = 0; phase.value = SudokuPhase.PAUSED }
            SudokuPhase.PICKING -> phase.value = SudokuPhase.PLAYING
            // The game is saved before going to the menu, so its clock and mistakes are kept.
            SudokuPhase.PAUSED, SudokuPhase.DONE -> { saveSudoku(game, prefs); menuIdx.intValue = 0; phase.value = SudokuPhase.MENU }
        }
    }
    OdFocus.GameKeyBox(SudokuColors.bg, onKey, onBack) {
        val g = game.value
        val p = SudokuColors.palette
        when {
            // With no game, every phase except MAKING shows the menu, so a PLAYING phase without a
            // game still lands here safely.
            phase.value == SudokuPhase.MENU || g == null ->
                if (phase.value == SudokuPhase.MAKING) SudokuMaking()
                else SudokuMenu(menuRows, menuIdx.intValue, level.value, showMistakes.value, showTimer.value, sound.value, prefs, g)
            // This branch covers MAKING while an older game is still loaded.
            phase.value == SudokuPhase.MAKING -> SudokuMaking()
            else -> {
                // Reading frame here ties this whole block to board changes.
                frame.intValue
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    Column(Modifier.width(360.dp)) {
                        Text("SUDOKU", color = p.accent, fontSize = 44.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
                        Text(g.level.label, color = p.dim, fontSize = 28.sp)
                        Spacer(Modifier.height(24.dp))
                        if (showTimer.value) SudokuStat("Time", calmClock(g.seconds))
                        if (showMistakes.value) SudokuStat("Mistakes", g.mistakes.toString())
                        SudokuStat("Best", fmtTime(prefs.bestTime(g.level)))
                        if (notesMode.value) SudokuStat("Mode", "Notes")
                        Spacer(Modifier.height(20.dp))
                        OdFocus.GameHelp("OK: pick a number\nHold OK: notes\nBack: pause", p)
                    }
                    SudokuBoard(cursor.intValue, frame.intValue, g, showMistakes.value)
                }
                when (phase.value) {
                    // The picker is drawn over the board, which stays visible behind it.
                    SudokuPhase.PICKING -> CalmOverlay { NumberPicker(pickIdx.intValue, frame.intValue, g, notesMode.value) }
                    // The panels only show the rows; SudokuKeyHandler acts on the focused index.
                    SudokuPhase.PAUSED -> OdFocus.GamePanel(
                        "Paused",
                        listOf(
                            GameMenuRow("Carry on") {}, GameMenuRow("Mistakes", if (showMistakes.value) "Shown" else "Hidden") {},
                            GameMenuRow("New puzzle") {}, GameMenuRow("Menu") {},
                        ),
                        pauseIdx.intValue, p, "Your game is saved",
                    )
                    // The solved panel has a single row, so its focus is fixed at 0.
                    SudokuPhase.DONE -> OdFocus.GamePanel(
                        "Solved!", listOf(GameMenuRow("Menu") {}), 0, p,
                        "${g.level.label} in ${calmClock(g.seconds)}" + if (newBest.value == true) "  \u00b7  your best time!" else "",
                    )
                    else -> {}
                }
            }
        }
    }
}

@Composable
private fun SudokuMaking() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Making a puzzle\u2026", color = SudokuColors.palette.text, fontSize = 40.sp)
    }
}

/** The menu rows by id, with the solved counts and best times per level. */
@Composable
fun SudokuMenu(
    menuRows: ArrayList<String>, selectedIndex: Int, level: SudokuLevel, showMistakes: Boolean,
    showTimer: Boolean, sound: Boolean, prefs: SudokuPrefs, game: SudokuGame?,
) {
    // Shown by id; SudokuKeyHandler acts on the focused id.
    val rows = menuRows.map { id ->
        when (id) {
            "carry" -> GameMenuRow("Carry on (${game?.level?.label})") {}
            "new" -> GameMenuRow("New puzzle") {}
            "level" -> GameMenuRow("Level", level.label) {}
            "mistakes" -> GameMenuRow("Mistakes", if (showMistakes) "Shown" else "Hidden") {}
            "timer" -> GameMenuRow("Timer", if (showTimer) "Shown" else "Hidden") {}
            "sound" -> GameMenuRow("Sound", if (sound) "On" else "Off") {}
            else -> GameMenuRow("Leave") {}
        }
    }
    OdFocus.GameMenuScreen(
        "Sudoku", "Fill every row, column and box with 1 to 9.", rows, selectedIndex, SudokuColors.palette,
        listOf(
            SudokuLevel.entries.joinToString("   ") {
                "${it.label}: ${prefs.p.getInt("solved_${it.name}", 0)} solved, best ${fmtTime(prefs.bestTime(it))}"
            },
            "OK picks a number  \u00b7  Hold OK for notes  \u00b7  Back pauses",
        ),
    ) {}
}

/** A label over a value, in the Sudoku palette. */
@Composable
fun SudokuStat(label: String, value: String) = OdFocus.GameStat(label, value, SudokuColors.palette)

/**
 * The 9x9 board: givens dark, your digits in the entry colour (wrong ones red when shown), notes
 * small, the cursor's row, column and box shaded and its digit's twins marked.
 */
@Composable
fun SudokuBoard(cursor: Int, frame: Int, game: SudokuGame, showingMistake: Boolean) {
    val cell = 100.dp
    // cv is 0 on an empty cell, and then no other cell gets the same-digit shade.
    val cv = game.values[cursor]
    Column(Modifier.background(SudokuColors.thick).padding(4.dp)) {
        for (r in 0 until 9) {
            Row {
                for (c in 0 until 9) {
                    val i = r * 9 + c
                    val v = game.values[i]
                    // The i != cursor check keeps the cursor's own cell out of the peer shade.
                    val peer = i != cursor && i in SudokuGame.PEERS[cursor]
                    // The first match wins: cursor, then the same digit, then peers, then box
                    // shading. Boxes where the box row plus the box column is odd are shaded
                    // alternately, for example the box at row 0, column 3.
                    val bg = when {
                        i == cursor -> SudokuColors.cursor
                        cv != 0 && v == cv -> SudokuColors.same
                        peer -> SudokuColors.peer
                        (r / 3 + c / 3) % 2 == 1 -> SudokuColors.boardAlt
                        else -> SudokuColors.board
                    }
                    // The board's thick colour shows through the gaps: 3dp after columns and rows
                    // 2 and 5 form the box lines, and 1dp elsewhere forms the thin lines.
                    Box(
                        Modifier
                            .padding(end = if (c % 3 == 2 && c < 8) 3.dp else 1.dp, bottom = if (r % 3 == 2 && r < 8) 3.dp else 1.dp)
                            .size(cell).background(bg),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (v != 0) {
                            // Only the player's own digits can show as wrong, and only while
                            // mistakes are shown.
                            val wrong = showingMistake && !game.givens[i] && v != game.solution[i]
                            Text(
                                v.toString(), fontSize = 56.sp,
                                fontWeight = if (game.givens[i]) FontWeight.Bold else FontWeight.SemiBold,
                                color = when { game.givens[i] -> SudokuColors.given; wrong -> SudokuColors.wrong; else -> SudokuColors.entry },
                            )
                        } else if (game.notes[i] != 0) {
                            // Bit d marks note d, laid out in three rows of three. Notes 10
                            // (digits 1 and 3) read "1 3" on the top row with the other two rows
                            // blank.
                            Text(
                                (1..9).joinToString("") { d -> if (game.notes[i] and (1 shl d) != 0) "$d" else " " }.chunked(3).joinToString("\n"),
                                fontSize = 22.sp, lineHeight = 26.sp, color = SudokuColors.note,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The number picker: 1 to 9 in a 3x3 pad, then Notes and Erase; [pickIdx] is focused. */
@Composable
fun NumberPicker(pickIdx: Int, frame: Int, game: SudokuGame, notesMode: Boolean) {
    val p = SudokuColors.palette
    @Composable
    fun Key(label: String, i: Int, w: Int) {
        // Key index i matches pickIdx: 0 to 8 are digits 1 to 9, 9 is Notes and 10 is Erase. Only
        // the Notes key gets a border, and only while notes mode is on.
        Box(
            Modifier.padding(6.dp).size(w.dp, 110.dp)
                .background(if (i == pickIdx) p.accent else p.card, RoundedCornerShape(16.dp))
                .border(if (i == 9 && notesMode) 4.dp else 0.dp, p.text, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) { Text(label, color = if (i == pickIdx) p.onAccent else p.text, fontSize = 48.sp, fontWeight = FontWeight.Bold) }
    }
    Column(Modifier.background(p.panel, RoundedCornerShape(28.dp)).padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Each digit key's label is its index plus one.
        for (r in 0 until 3) Row { for (c in 0 until 3) Key("${r * 3 + c + 1}", r * 3 + c, 110) }
        Row {
            // The two bottom keys are 178dp wide to span the three 110dp keys above them.
            Key(if (notesMode) "Notes on" else "Notes", 9, 178)
            Key("Erase", 10, 178)
        }
    }
}
