package au.melnerix.tv

import androidx.compose.runtime.withFrameNanos

suspend fun MinesUi.ticker() {
    // Counts seconds of play for as long as the phase stays PLAYING.
    if (phase != MinesPhase.PLAYING) return
    // Each pass waits on OdFocus.gameSecond(); seconds only count once mines are laid and before
    // the game ends.
    while (true) {
        OdFocus.gameSecond()
        val g = game
        if (g != null && phase == MinesPhase.PLAYING && g.laid && !g.over) {
            g.seconds++
            frame++
        }
        if (phase != MinesPhase.PLAYING) return
    }
}

suspend fun MinesUi.endingIfOver() {
    // Runs the ending delay before the result is shown.
    if (phase == MinesPhase.ENDING) ending()
}

/** Bumps the frame counter on every display frame while playing, so the board redraws. */
suspend fun MinesUi.frameLoop() {
    while (phase == MinesPhase.PLAYING) withFrameNanos { frame++ }
}
