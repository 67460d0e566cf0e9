/*
 * Turns key events into Sudoku state changes, branching on the current phase held in shared
 * MutableState values. OK keys go through OkPress.handle, which decides which of two lambdas to
 * run: the first acts on the phase, and the second toggles notes mode while playing. Direction
 * keys move the selection within the menu, board, picker or pause list. Menu settings are written
 * to SudokuPrefs as they change, and board edits call onSudokuChanged with the frame, game holder
 * and prefs.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * Keeps no state of its own; every change is written into these shared holders or into prefs.
 */
class SudokuKeyHandler(private val ok: OkPress,
    private val menuRows: ArrayList<String>,
    private val prefs: SudokuPrefs,
    private val sounds: CalmSounds,
    private val onExit: () -> Unit,
    private val phase: MutableState<SudokuPhase>,
    private val menuIdx: MutableIntState,
    private val level: MutableState<SudokuLevel>,
    private val showMistakes: MutableState<Boolean>,
    private val showTimer: MutableState<Boolean>,
    private val sound: MutableState<Boolean>,
    private val game: MutableState<SudokuGame?>,
    private val cursor: MutableIntState,
    private val pickIdx: MutableIntState,
    private val notesMode: MutableState<Boolean>,
    private val frame: MutableIntState,
    private val newBest: MutableState<Boolean?>,
    private val pauseIdx: MutableIntState) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // dpad gives a (column delta, row delta) pair, or null for keys that are not directions.
        val d = dpad(event)
        if (isOk(event)) {
            // The result of ok.handle is returned directly, so OK keys never reach the direction
            // logic below.
            return ok.handle(event, { when (phase.value) {
                SudokuPhase.MENU -> when (menuRows[menuIdx.value]) {
                    "level" -> {
                        val all = SudokuLevel.entries
                        // Cycles forward and wraps; with three entries, ordinal 2 becomes (2 + 1)
                        // % 3 = 0.
                        level.value = all[(level.value.ordinal + 1) % all.size]
                        prefs.p.edit().putString("level", level.value.name).apply()
                    }
                    "mistakes" -> {
                        showMistakes.value = !showMistakes.value
                        prefs.p.edit().putBoolean("mistakes", showMistakes.value).apply()
                    }

                    "timer" -> {
                        showTimer.value = !showTimer.value
                        prefs.p.edit().putBoolean("timer", showTimer.value).apply()
                    }

                    "sound" -> {
                        sound.value = !sound.value
                        // Sound is stored through the prefs property rather than a raw key, and is
                        // mirrored into sounds.on so playback follows at once.
                        prefs.sound = sound.value
                        sounds.on = sound.value
                    }

                    "carry" -> {
                        phase.value = SudokuPhase.PLAYING
                        sounds.pick()
                    }

                    "new" -> phase.value = SudokuPhase.MAKING
                    "leave" -> onExit()
                }

                SudokuPhase.PLAYING -> {
                    val g = game.value
                    // A null game still opens the picker; only a given cell is refused, with the
                    // nope sound.
                    if (g == null || !g.givens[cursor.value]) {
                        // Preselects the cell's digit (value 5 gives index 4); on an empty cell
                        // the last index is kept but capped at 8, so slot 9 or 10 is never
                        // preselected.
                        pickIdx.value = if (g != null && g.values[cursor.value] > 0) g.values[cursor.value] - 1 else pickIdx.value.coerceAtMost(8)
                        phase.value = SudokuPhase.PICKING
                    } else sounds.nope()
                }
                SudokuPhase.PICKING -> {
                    val g = game.value
                    if (g != null) {
                        val v = g.values
                        val nt = g.notes
                        val given = g.givens
                        val n = pickIdx.value
                        when {
                            // Indices 0..8 are digits 1..9, 9 toggles notes mode, and any other
                            // index erases.
                            n in 0..8 -> {
                                val value = pickIdx.value + 1
                                // Notes apply only to empty cells; with notes mode on over a
                                // filled cell, the digit overwrites it instead.
                                if (notesMode.value && v[cursor.value] == 0) {
                                    // Notes are a bitmask with bit d for digit d, leaving bit 0
                                    // unused; digit 3 flips 1 shl 3 = 8.
                                    if (!given[cursor.value] && v[cursor.value] == 0 && value in 1..9) nt[cursor.value] = nt[cursor.value] xor (1 shl value)
                                    // The phase stays PICKING here, so several notes can be
                                    // toggled in a row.
                                    sounds.move()
                                    onSudokuChanged(frame, game, prefs)
                                } else {
                                    if (!given[cursor.value] && value in 1..9) {
                                        v[cursor.value] = value
                                        nt[cursor.value] = 0
                                        // A wrong digit adds a mistake each time it is placed; a
                                        // correct one clears that digit's note bit from every peer
                                        // cell.
                                        if (value != g.solution[cursor.value]) g.mistakes++
                                        else for (p in SudokuGame.PEERS[cursor.value]) nt[p] = nt[p] and (1 shl value).inv()
                                    }
                                    // The nope sound depends on showMistakes, but the mistake
                                    // count above does not.
                                    if (showMistakes.value && v[cursor.value] != 0 && v[cursor.value] != g.solution[cursor.value]) sounds.nope()
                                    else sounds.pick()
                                    onSudokuChanged(frame, game, prefs)
                                    phase.value = SudokuPhase.PLAYING
                                    val ng = game.value
                                    if (ng?.solved == true) {
                                        sounds.win()
                                        val lv = ng.level; val sec = ng.seconds
                                        // A stored best of 0 means none yet, so the first solve
                                        // always counts as better; after that, only a strictly
                                        // lower time does.
                                        val better = prefs.bestTime(lv).let { it == 0L || sec < it }
                                        // The Kotlin apply block adds the best-time write only
                                        // when better, and the trailing Editor.apply() commits it
                                        // together with the solve count.
                                        prefs.p.edit()
                                            .putInt("solved_${lv.name}", prefs.p.getInt("solved_${lv.name}", 0) + 1)
                                            .apply { if (better) putLong("best_${lv.name}", sec) }.apply()
                                        newBest.value = better
                                        // Clears the saved game once the puzzle is solved.
                                        prefs.saved = null
                                        phase.value = SudokuPhase.DONE
                                    }
                                }
                            }
                            n == 9 -> {
                                notesMode.value = !notesMode.value
                                sounds.move()
                            }
                            // erase the selected cell
                            else -> {
                                // Erasing a given leaves it unchanged, but the sound, the change
                                // callback and the return to PLAYING still happen.
                                if (!given[cursor.value]) {
                                    v[cursor.value] = 0
                                    nt[cursor.value] = 0
                                }
                                sounds.move()
                                onSudokuChanged(frame, game, prefs)
                                phase.value = SudokuPhase.PLAYING
                            }
                        }
                    }
                }

                // Pause rows are 0 resume, 1 mistakes toggle, 2 switch to MAKING, and 3 or above
                // save and go to the menu.
                SudokuPhase.PAUSED -> when (pauseIdx.value) {
                    0 -> phase.value = SudokuPhase.PLAYING
                    1 -> {
                        showMistakes.value = !showMistakes.value
                        prefs.p.edit().putBoolean("mistakes", showMistakes.value).apply()
                    }

                    2 -> phase.value = SudokuPhase.MAKING
                    else -> {
                        // Saves before returning to the menu, whose selection resets to row 0.
                        saveSudoku(game, prefs); menuIdx.value = 0; phase.value = SudokuPhase.MENU
                    }
                }

                SudokuPhase.MAKING -> {}
                // Any OK press on the finished screen goes back to the menu's first row.
                SudokuPhase.DONE -> { menuIdx.value = 0; phase.value = SudokuPhase.MENU }
            } }, {
                // Second handler: toggles notes mode, but only while playing.
                if (phase.value == SudokuPhase.PLAYING) {
                    notesMode.value = !notesMode.value
                    sounds.move()
                }
            })
        }
        // Only key-down direction events are consumed; key-up and other keys return false so they
        // pass on.
        if (event.type != KeyEventType.KeyDown || d == null) return false
        val (dc, dr) = d
        when (phase.value) {
            SudokuPhase.MENU -> when {
                // Vertical moves clamp rather than wrap, and only a move with no row change
                // adjusts the selected row's option.
                dr != 0 -> menuIdx.value = (menuIdx.value + dr).coerceIn(0, menuRows.size - 1)
                else -> when (menuRows[menuIdx.value]) {
                    "level" -> {
                        val all = SudokuLevel.entries
                        // floorMod keeps the wrap non-negative; going left from ordinal 0 with
                        // three entries gives floorMod(-1, 3) = 2.
                        level.value = all[Math.floorMod(level.value.ordinal + dc, all.size)]
                        prefs.p.edit().putString("level", level.value.name).apply()
                    }
                    "mistakes" -> {
                        // On-off rows toggle whichever horizontal direction is pressed.
                        showMistakes.value = !showMistakes.value
                        prefs.p.edit().putBoolean("mistakes", showMistakes.value).apply()
                    }

                    "timer" -> {
                        showTimer.value = !showTimer.value
                        prefs.p.edit().putBoolean("timer", showTimer.value).apply()
                    }

                    "sound" -> {
                        sound.value = !sound.value
                        prefs.sound = sound.value
                        sounds.on = sound.value
                    }
                }
            }
            SudokuPhase.PLAYING -> {
                // Row and column wrap independently; cursor 8 (row 0, col 8) moving right gives
                // floorMod(9, 9) = 0, so cell 0 in the same row.
                cursor.value = Math.floorMod(cursor.value / 9 + dr, 9) * 9 + Math.floorMod(cursor.value % 9 + dc, 9)
                sounds.move()
            }
            SudokuPhase.PICKING -> {
                pickIdx.value = when {
                    // Slots 9 and 10 sit as a bottom row under the 3x3 digit grid: up goes from 9
                    // to 7 and from 10 to 8, any horizontal move swaps 9 and 10, and down stays
                    // put.
                    pickIdx.value > 8 -> if (dr < 0) (if (pickIdx.value == 9) 7 else 8) else if (dc == 0) pickIdx.value else if (pickIdx.value == 9) 10 else 9
                    else -> {
                        val r = pickIdx.value / 3 + dr
                        // Columns clamp at the grid edge rather than wrap.
                        val c = (pickIdx.value % 3 + dc).coerceIn(0, 2)
                        when {
                            // Moving up from the top digit row stays put.
                            r < 0 -> pickIdx.value
                            r <= 2 -> r * 3 + c
                            // Moving down off the bottom digit row lands on 10 from the right
                            // column and on 9 otherwise, so 8 goes to 10 and 7 goes to 9.
                            c >= 2 -> 10
                            else -> 9
                        }
                    }
                }
            }
            // Paused: a simple 4-row list.
            SudokuPhase.PAUSED -> pauseIdx.value = (pauseIdx.value + dr).coerceIn(0, 3)
            else -> {}
        }
        // Every key-down direction press reports handled, even in phases that ignore it.
        return true
    }
}
