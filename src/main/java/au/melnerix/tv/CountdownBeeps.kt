/*
 * Seven near-identical suspend functions each run the pre-start countdown for one screen's phase
 * state. If the phase is COUNTDOWN, the function loops: it beeps, waits 600 ms and lowers the
 * shared countdown by one, until the countdown reaches zero. It then sets the phase to PLAYING.
 * Both values are Compose state, so the screen can redraw on each decrement. Callers must set the
 * phase and the starting count first; any other phase returns at once without touching either
 * value.
 */
package au.melnerix.tv

import android.media.ToneGenerator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Pre-start countdown for the Snake, Blocks, Burrow, Glow, Invaders, Paper and River
// screens: one beep per remaining step, then the phase switches to PLAYING.
suspend fun snakeCountdownBeeps(
    phase: MutableState<SnakePhase>,
    countdown: MutableIntState,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
) {
    // The phase is checked only here. Once the loop starts, it runs to zero and sets PLAYING even
    // if the phase changes meanwhile, unless the coroutine is cancelled during the delay.
    if (phase.value != SnakePhase.COUNTDOWN) return
    // A count of zero or less skips the loop, so the phase goes straight to PLAYING with no beep.
    while (countdown.intValue > 0) {
        beep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 80)
        // Example: a count of 3 gives three beep-and-600 ms passes, showing 3, 2, 1, then 0 just
        // before PLAYING.
        delay(600)
        countdown.intValue -= 1
    }
    phase.value = SnakePhase.PLAYING
}

suspend fun blocksCountdownBeeps(
    phase: MutableState<BlocksPhase>,
    countdown: MutableIntState,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
) {
    // Same steps as the snake version, applied to the blocks phase type.
    if (phase.value != BlocksPhase.COUNTDOWN) return
    while (countdown.intValue > 0) {
        beep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 80)
        delay(600)
        countdown.intValue -= 1
    }
    phase.value = BlocksPhase.PLAYING
}

suspend fun burrowCountdownBeeps(
    phase: MutableState<BurrowPhase>,
    countdown: MutableIntState,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
) {
    // Same steps as the snake version, for the burrow phase.
    if (phase.value != BurrowPhase.COUNTDOWN) return
    while (countdown.intValue > 0) {
        beep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 80)
        delay(600)
        countdown.intValue -= 1
    }
    phase.value = BurrowPhase.PLAYING
}

suspend fun glowCountdownBeeps(
    phase: MutableState<GlowPhase>,
    countdown: MutableIntState,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
) {
    // Same steps as the snake version, for the glow phase.
    if (phase.value != GlowPhase.COUNTDOWN) return
    while (countdown.intValue > 0) {
        beep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 80)
        delay(600)
        countdown.intValue -= 1
    }
    phase.value = GlowPhase.PLAYING
}

suspend fun invadersCountdownBeeps(
    phase: MutableState<InvadersPhase>,
    countdown: MutableIntState,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
) {
    // Same steps as the snake version, for the invaders phase.
    if (phase.value != InvadersPhase.COUNTDOWN) return
    while (countdown.intValue > 0) {
        beep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 80)
        delay(600)
        countdown.intValue -= 1
    }
    phase.value = InvadersPhase.PLAYING
}

suspend fun paperCountdownBeeps(
    phase: MutableState<PaperPhase>,
    countdown: MutableIntState,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
) {
    // Same steps as the snake version, for the paper phase.
    if (phase.value != PaperPhase.COUNTDOWN) return
    while (countdown.intValue > 0) {
        beep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 80)
        delay(600)
        countdown.intValue -= 1
    }
    phase.value = PaperPhase.PLAYING
}

suspend fun riverCountdownBeeps(
    phase: MutableState<RiverPhase>,
    countdown: MutableIntState,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
) {
    // Same steps as the snake version, for the river phase.
    if (phase.value != RiverPhase.COUNTDOWN) return
    while (countdown.intValue > 0) {
        beep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 80)
        delay(600)
        countdown.intValue -= 1
    }
    phase.value = RiverPhase.PLAYING
}
