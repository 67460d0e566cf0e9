/*
 * Suspends while arrive animates to 1, with the duration and easing picked by classId.
 */
package au.melnerix.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateArrive(arrive: Animatable<Float, AnimationVector1D>, classId: Int) {
    when (classId) {
        // Case 1 is the quickest at 140 ms, case 0 takes 220 ms with the default easing, and any
        // other id takes 240 ms.
        1 -> arrive.animateTo(1f, tween(durationMillis = 140, easing = FastOutSlowInEasing))
        0 -> arrive.animateTo(1f, tween(durationMillis = 220))
        else -> arrive.animateTo(1f, tween(durationMillis = 240, easing = QUICK_EASE))
    }
}
