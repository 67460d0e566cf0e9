/*
 * Runs a press action against shared Compose state for either the snake screen or the crossword
 * screen. Two public constructors pack their different inputs into the same private slots and fix
 * classId, and invoke reads it to pick the branch. The snake branch moves the phase between exit,
 * pause and menu. The crossword branch flips the entry direction or erases a cell, then plays a
 * sound. State is changed in place, so whatever reads these states sees the result on its next
 * read.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState

/**
 * The slots are shared: payload holds onExit for snake or the sounds for crossword, and scoreState
 * holds the crossword game in the crossword case.
 */
class SnakeActionLambda private constructor(
    private val payload: Any,
    private val phase: MutableState<Any?>,
    private val counter: MutableIntState,
    private val prefs: Any,
    private val scoreState: MutableState<Any?>,
    private val bestState: MutableState<Any?>,
    private val restart: MutableIntState,
    private val classId: Int,
) : () -> Unit {
    /**
     * Snake form: sets classId to 0, so invoke casts payload back to the exit callback and prefs
     * to SnakePrefs.
     */
    constructor(
        onExit: () -> Unit,
        phase: MutableState<Any?>,
        counter: MutableIntState,
        prefs: SnakePrefs,
        scoreState: MutableState<Any?>,
        bestState: MutableState<Any?>,
        restart: MutableIntState,
    ) : this(
        payload = onExit,
        phase = phase,
        counter = counter,
        prefs = prefs,
        scoreState = scoreState,
        bestState = bestState,
        restart = restart,
        classId = 0,
    )

    /**
     * Crossword form: the game state goes into the scoreState slot and sounds into payload, with
     * classId set to 1.
     */
    constructor(
        phase: MutableState<Any?>,
        game: MutableState<Any?>,
        bestState: MutableState<Any?>,
        counter: MutableIntState,
        restart: MutableIntState,
        sounds: CalmSounds,
        prefs: CrosswordPrefs,
    ) : this(
        payload = sounds,
        phase = phase,
        counter = counter,
        prefs = prefs,
        scoreState = game,
        bestState = bestState,
        restart = restart,
        classId = 1,
    )

    override fun invoke() {
        when (classId) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val onExit = payload as () -> Unit
                val snakePrefs = prefs as SnakePrefs

                // Branches on the position of the current phase in SnakePhase.
                when ((phase.value as SnakePhase).ordinal) {
                    0 -> onExit()

                    // Ordinals 1 and 2 both pause, and counter is cleared to 0 first.
                    1, 2 -> {
                        counter.intValue = 0
                        phase.value = SnakePhase.PAUSED
                    }

                    // Ordinals 3 and 4 call snakeScreenKeepBest with the score and best states
                    // before the phase is set back to MENU and restart is zeroed.
                    3, 4 -> {
                        snakeScreenKeepBest(snakePrefs, scoreState, bestState)
                        phase.value = SnakePhase.MENU
                        restart.intValue = 0
                    }

                    else -> throw NoWhenBranchMatchedException()
                }
            }

            else -> {
                val sounds = payload as CalmSounds
                val crosswordPrefs = prefs as CrosswordPrefs

                // Branches on the position of the current phase in CrosswordPhase.
                when ((phase.value as CrosswordPhase).ordinal) {
                    1 -> {
                        val game = scoreState.value as CrosswordGame?
                        // Flip direction only if the cell has an entry the other way.
                        if (game != null && game.puzzle.entryAt(game.cursor, !game.across) != null) {
                            game.across = !game.across
                        }
                        // The sound plays and counter rises on every press in this phase, even
                        // when the direction did not change.
                        sounds.move()
                        counter.intValue = counter.intValue + 1
                    }

                    2 -> {
                        // A null game skips the erase, but the sound and crosswordScreenChanged
                        // still run.
                        val game = scoreState.value as CrosswordGame?
                        if (game != null) {
                            game.erase()
                        }
                        sounds.move()
                        crosswordScreenChanged(scoreState, phase, bestState, counter, restart, sounds, crosswordPrefs)
                    }
                }
            }
        }
    }
}
