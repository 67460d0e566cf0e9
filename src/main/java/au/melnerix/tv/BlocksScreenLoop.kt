/*
 * Runs one play session as a frame-paced suspend loop that changes the shared BlocksGame in place.
 * Each frame, gravity moves the piece down at an interval set by the level, or a resting piece
 * counts up toward locking. After that, blocksScreenReact handles the frame's events, the flash
 * and level glow fade, and the frame counter goes up. Once the game dies, the loop ends by saving
 * the best score and moving to OVER.
 */
package au.melnerix.tv

import android.media.ToneGenerator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameMillis
import androidx.core.content.edit
import kotlin.math.pow
import kotlinx.coroutines.delay

/**
 * Advances gravity/lock on each frame while PLAYING and runs [blocksScreenReact] every frame. On
 * death it plays the over beep, saves a new best score, waits 600 ms and then switches to OVER.
 * Returns immediately if not PLAYING.
 */
internal suspend fun blocksScreenLoop(
    prefs: BlocksPrefs,
    phase: MutableState<BlocksPhase>,
    game: MutableState<BlocksGame>,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
    levelGlow: androidx.compose.runtime.MutableFloatState,
    flashRows: MutableState<List<Int>>,
    flash: androidx.compose.runtime.MutableFloatState,
    frame: MutableIntState,
    newBest: MutableState<Boolean>,
    overIdx: MutableIntState,
) {
    if (phase.value != BlocksPhase.PLAYING) return
    // The first frame time is the baseline, so the first dt is near zero.
    var last = withFrameMillis { it }
    while (phase.value == BlocksPhase.PLAYING && game.value.alive) {
        val now = withFrameMillis { it }
        // Clamping stops a long stall, such as the app being paused, from dropping many rows in
        // one frame.
        val dt = (now - last).coerceIn(0L, 100L); last = now
        val g = game.value
        if (g.alive) {
            // These are cleared before gravity and lock so blocksScreenReact sees only this
            // frame's event.
            g.lastEvent = BlocksGame.Event.NONE
            g.lastCleared = emptyList()
            if (!g.resting()) {
                g.restMs = 0
                g.fallMs += dt
                // Level 1 gives 800 ms and level 5 gives 417 ms. From level 20 on, the 40 ms floor
                // applies.
                var interval = (800.0 * 0.85.pow(g.level - 1)).toLong().coerceAtLeast(40)
                // A large dt can move the piece several rows in one frame, stopping as soon as it
                // rests.
                while (g.fallMs >= interval && !g.resting()) {
                    g.piece = g.piece.copy(y = g.piece.y + 1); g.fallMs -= interval
                    interval = (800.0 * 0.85.pow(g.level - 1)).toLong().coerceAtLeast(40)
                }
                // Leftover fall time is dropped so it doesn't carry into the next piece.
                if (g.resting()) g.fallMs = 0
            } else {
                g.fallMs = 0; g.restMs += dt
                // A resting piece locks once it has rested for 500 ms
                if (g.restMs >= 500) g.lock()
            }
        }
        blocksScreenReact(game, sound, tones, levelGlow, flashRows, flash)
        // A full flash fades out over 350 ms, and the level glow over 1500 ms.
        flash.floatValue = (flash.floatValue - dt / 350f).coerceAtLeast(0f)
        levelGlow.floatValue = (levelGlow.floatValue - dt / 1500f).coerceAtLeast(0f)
        frame.intValue++
    }
    if (!game.value.alive) {
        blocksScreenBeep(sound, tones, ToneGenerator.TONE_PROP_NACK, 400)
        if (game.value.score > prefs.p.getInt("best", 0)) {
            prefs.p.edit { putInt("best", game.value.score) }; newBest.value = true
        }
        overIdx.intValue = 0
        // The dead board stays on screen for 600 ms before the phase switches.
        delay(600)
        phase.value = BlocksPhase.OVER
        return
    }
}
