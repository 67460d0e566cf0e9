package au.melnerix.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Side-rail group follows focus only after a short pause.
 */
suspend fun syncSideGroup(model: IptvModel, open: Boolean) {
    // Nothing happens while the rail has focus or the side panel is hidden.
    if (!open || !model.gSide || model.gRail) return
    delay(350L)
    val src = guideSideRows(model)
    val row = src.getOrNull(model.gSideIdx) ?: return
    val key = row.key
    // The group is reapplied only when it changes, so focus is not reset needlessly.
    if (key != model.gGroup) {
        applyGuideGroup(model, key)
        // An empty group puts focus on the retry button.
        model.gFocus = if (model.guideChannels.isEmpty()) IptvGuideFocus.Retry else IptvGuideFocus.Label
    }
}

/**
 * Retry pulse: starts off and toggles every 2 s while the guide is open; closed leaves it off.
 */
suspend fun blinkWhileOpen(state: MutableState<Boolean>, open: Boolean) {
    // This runs before the open check, so closing always leaves the pulse off.
    state.value = false
    if (!open) return
    delay(2000L)
    while (true) {
        state.value = !state.value
        delay(2000L)
    }
}

/** Toggles [state] every 2 s, starting from off, until cancelled. */
suspend fun loopToggle(state: MutableState<Boolean>) = blinkWhileOpen(state, true)

/**
 * Closed: jumps straight to 1.5. Open: restarts from 0 and runs linearly to 1.5.
 */
suspend fun animateOpen(s: Animatable<Float, AnimationVector1D>, open: Boolean) {
    if (!open) { s.snapTo(1.5f); return }
    s.snapTo(0f)
    s.animateTo(1.5f, tween(180, easing = LinearEasing))
}
