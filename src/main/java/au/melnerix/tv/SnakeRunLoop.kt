/*
 * Drives the snake game while the phase is PLAYING and the game is alive. Each pass waits one
 * tick, then moves the shared SnakeGame forward one step by mutating it in place, recording the
 * result in lastEvent. The loop then turns that event into a beep, a flash count, a saved best
 * score or a switch to OVER. The frame counter rises once per pass so the screen can redraw.
 * Callers set PLAYING first; any other phase returns at once.
 */
package au.melnerix.tv

import android.media.ToneGenerator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

suspend fun snakeRunLoop(
    prefs: SnakePrefs,
    phase: MutableState<SnakePhase>,
    game: State<SnakeGame>,
    overIdx: MutableIntState,
    frame: MutableIntState,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
    flash: MutableIntState,
    mode: MutableState<SnakeMode>,
    newBest: MutableState<Boolean>,
) {
    if (phase.value != SnakePhase.PLAYING) return
    // A game that is already dead goes to OVER with no sound and no best-score check.
    if (!game.value.alive) {
        // The game is already over: go straight to OVER.
        overIdx.intValue = 0
        phase.value = SnakePhase.OVER
        return
    }
    // Tick example: with tickMs 150 and 10 apples the wait is 150 - 40 = 110 ms. At 24 apples, 150
    // - 96 = 54 is raised to 55.
    while (phase.value == SnakePhase.PLAYING && game.value.alive) {
        // Tick length shrinks by 4 ms per apple, down to 55 ms.
        delay((game.value.start.tickMs - game.value.apples * 4L).coerceAtLeast(55L))

        val g = game.value
        val dw = g.width
        val dh = g.height
        // One game step; a crash or a full board ends it early.
        run step@{
            if (!g.alive) return@step
            g.lastEvent = SnakeGame.Event.NONE
            g.ticks++
            if (g.turns.isNotEmpty()) g.dir = g.turns.removeFirst()
            // Only one queued turn is used per tick, so several quick presses take effect on later
            // ticks.
            val head = g.body.first()
            var nx = head.x + g.dir.dx
            var ny = head.y + g.dir.dy
            // Kotlin % keeps the sign, hence the double modulo. For example, nx -1 with dw 20
            // gives (-1 + 20) % 20 = 19.
            if (g.mode == SnakeMode.WRAP) { nx = ((nx % dw) + dw) % dw; ny = ((ny % dh) + dh) % dh }
            else if (nx !in 0 until dw || ny !in 0 until dh) { g.alive = false; g.lastEvent = SnakeGame.Event.DIED; return@step }
            val newHead = SnakeCell(nx, ny)
            val eatingSlot = g.growing > 0
            val tail = g.body
            // The tail is dropped before the collision check, so moving into the cell the tail is
            // leaving is allowed. While growing, the tail stays and the body gets one cell longer.
            val body = if (eatingSlot) tail else tail.dropLast(1)
            if (newHead in body) { g.alive = false; g.lastEvent = SnakeGame.Event.DIED; return@step }
            g.body = listOf(newHead) + body
            if (eatingSlot) g.growing--
            // Golden cell decays if not eaten in time.
            if (g.golden != null && g.ticks >= g.goldenUntil) g.golden = null
            if (newHead == g.apple) {
                // Points use integer division after the count rises: apples 1 to 4 score 10 each,
                // and the 5th scores 20.
                g.apples++; g.score += 10 * (1 + g.apples / 5); g.growing++
                g.lastEvent = SnakeGame.Event.APPLE
                // No free cell left for the next apple: the board is full.
                val na = g.freeCell(null)
                if (na == null) { g.alive = false; g.won = true; g.lastEvent = SnakeGame.Event.WON; return@step }
                g.apple = na
                // Every 5th apple also places a golden cell.
                if (g.golden == null && g.apples % 5 == 0) {
                    g.golden = g.freeCell(na)
                    // The expiry check runs before the eat check, so at ticks equal to goldenUntil
                    // the golden cell is removed before it can be eaten.
                    g.goldenUntil = g.ticks + 45
                }
            } else if (newHead == g.golden) {
                // A golden cell adds three cells of growth. With 5 apples eaten it scores 50 × 2 =
                // 100.
                g.score += 50 * (1 + g.apples / 5); g.growing += 3; g.golden = null
                g.lastEvent = SnakeGame.Event.GOLDEN
            }
            // Pending growth counts toward the win. On a 10 × 10 board, 97 cells plus 3 growing
            // reach 100.
            if (g.body.size + g.growing >= dw * dh) { g.alive = false; g.won = true; g.lastEvent = SnakeGame.Event.WON }
        }

        // Sound and state effects of the step's event.
        frame.intValue++
        when (game.value.lastEvent) {
            SnakeGame.Event.APPLE -> {
                beep(sound, tones, ToneGenerator.TONE_PROP_ACK, 60)
            }
            SnakeGame.Event.GOLDEN -> {
                beep(sound, tones, 41, 160)
                flash.intValue++
            }
            SnakeGame.Event.WON, SnakeGame.Event.DIED -> {
                beep(sound, tones, if (game.value.won) 41 else ToneGenerator.TONE_PROP_NACK, 300)
                // The best score is read and saved per current mode, and newBest stays set for the
                // OVER screen.
                if (game.value.score > prefs.best(mode.value)) { prefs.saveBest(mode.value, game.value.score); newBest.value = true }
                overIdx.intValue = 0
                // The switch to OVER waits 450 ms after the end beep.
                delay(450)
                phase.value = SnakePhase.OVER
            }
            SnakeGame.Event.NONE -> Unit
        }
        // This also exits when the event branch has set OVER, or when something else changed the
        // phase during the tick delay.
        if (phase.value != SnakePhase.PLAYING || !game.value.alive) break
    }
}
