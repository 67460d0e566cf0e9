package au.melnerix.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * Profile-switch transition run by [KidsSwitchOverlay]. Entering greys the screen out, reports it
 * as covered, holds while the next profile gets ready (bounded), then runs the sweep. Otherwise the
 * sweep runs to halfway, the screen is reported as covered there, and the sweep finishes.
 */
suspend fun animateKidsSwitchOverlay(
    entering: Boolean,
    grey: Animatable<Float, AnimationVector1D>,
    sweep: Animatable<Float, AnimationVector1D>,
    onCovered: () -> Unit,
    ready: () -> Boolean,
    onDone: () -> Unit
) {
    if (entering) {
        grey.animateTo(1f, tween(200))
        onCovered()
        // A fixed hold before readiness is checked at all. The worst case totals 200 + 650 + 650 +
        // 1100 = 2600 ms.
        delay(650L)
        // Poll for readiness, but give up after 650 ms so the overlay can't stay up indefinitely.
        var waitedMillis = 0L
        // ready() is checked before each delay, so a profile that is already ready adds no wait.
        // There are at most 13 polls.
        while (!ready() && waitedMillis < 650L) { delay(50L); waitedMillis += 50 }
        sweep.animateTo(1f, tween(1100, easing = LinearEasing))
        onDone()
    } else {
        // Sweep to halfway, hand off to the new profile there, then finish the sweep.
        sweep.animateTo(0.5f, tween(450, easing = FastOutSlowInEasing))
        // Runs once the sweep reaches 0.5, after 450 ms.
        onCovered()
        sweep.animateTo(1f, tween(450, easing = FastOutSlowInEasing))
        onDone()
    }
}
