/*
 * Click action that sends a backspace into the word-guess press handler, passing along all of the
 * round's shared state.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState

// Backspace key; it only acts while a round is still being played.
class DashboardPressAction(
    val phase: MutableState<WordGuessPhase>,
    val words: WordGuessWords,
    val sounds: CalmSounds,
    val hint: MutableState<Hint?>,
    val mistakes: MutableState<Int>,
    val tries: ParcelableSnapshotMutableIntState,
    val selected: ParcelableSnapshotMutableIntState,
    val prefs: WordGuessPrefs,
    val picks: ParcelableSnapshotMutableIntState,
    val score: ParcelableSnapshotMutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Returns before press is reached, so the handler never receives this key once the phase
        // has left PLAYING.
        if (phase.value != WordGuessPhase.PLAYING) return
        // '\b' is the character press receives for this key; phase goes in after picks in the
        // argument order.
        press(words, sounds, hint, mistakes, tries, selected, prefs, picks, phase, score, '\b')
    }
}
