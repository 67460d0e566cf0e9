package au.melnerix.tv

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

private suspend fun GemsUi.frameLoop() {
    while (true) {
        if (phase != GemsPhase.PLAYING && fx.sparks.count <= 0 && fx.pops.isEmpty() &&
            fx.labels.isEmpty()) {
            // Idle and no effects: park until the next game can run.
            snapshotFlow { canRun }.first { it }
            continue
        }
        withFrameNanos { t ->
            fx.now = t / 1_000_000L
            // The first frame after a reset steps with dt 0.
            if (fx.lastNanos == 0L) fx.lastNanos = t
            // Clamp the frame gap to 0..50 ms and convert it to seconds, so a long pause never
            // makes one huge step. A 16.7 ms frame gives 0.0167 s.
            val dt = (t - fx.lastNanos).coerceIn(0L, 50_000_000L) / 1_000_000_000f
            fx.lastNanos = t
            fx.sparks.step(dt, bursts())
        }
    }
}

private suspend fun GemsUi.resolveLoop() = resolve()

/** The countdown: ticks once a second while the game is playing. */
private suspend fun GemsUi.timerLoop() {
    while (phase == GemsPhase.PLAYING) {
        OdFocus.gameSecond()
        if (timed && timeLeft > 0) {
            timeLeft -= 1
            // Tick out the final five seconds.
            if (timeLeft in 1..5) sounds.move()
            // Time runs out only once the board has settled, so a cascade is never cut short.
            if (timeLeft <= 0 && phase == GemsPhase.PLAYING) {
                // With no hand the board counts as unlocked. Otherwise time ends only when nothing
                // is playing and the stage is SETTLED.
                val locked = hand?.let { it.playing || it.game.stage != GemsStage.SETTLED } ?: false
                if (!locked) endGame()
            }
        }
    }
}

/** Hosts Gems on a 1920x1080 canvas; leaving the screen finishes the activity. */
class GemsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen awake while you're playing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { ScreenFit(1920f, 1080f, GemsColors.bg) { GemsScreen(::finish) } }
    }
}
