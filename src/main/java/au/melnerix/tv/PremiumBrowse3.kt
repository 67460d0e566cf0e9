package au.melnerix.tv

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableFloatState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** Restarts the row glide from the positions currently shown towards [target]. */
suspend fun glideRow(glide: MutableFloatState, target: FloatArray, motion: OdRowMotion, looping: Boolean, focus: Int) {
    // Progress of the running glide, read together with the last from/to to find where each slot
    // is shown now.
    val progress = glide.floatValue
    var current = FloatArray(target.size)
    // Slots with no recorded "to" start at their target, so they do not move.
    for (i in target.indices) {
        var position = target[i]
        val to = motion.to.getOrNull(i)
        if (to != null) {
            val from = motion.from.getOrNull(i) ?: to
            position = (to - from) * progress + from
        }
        current[i] = position
    }
    if (looping) {
        // Slots moving against the focused slot's shift start from their target minus that shift.
        val anchor = target.getOrNull(focus)
        if (anchor != null) {
            val shown = current.getOrNull(focus)
            if (shown != null) {
                // E.g. focus target 3 shown at 2.5 gives shift 0.5; a slot going from 4 to 1 moves
                // against it and starts at 0.5.
                val shift = anchor - shown
                if (shift != 0f) {
                    val shifted = FloatArray(target.size)
                    for (i in target.indices) {
                        var start = current.getOrNull(i) ?: target[i]
                        val end = target[i]
                        val delta = end - start
                        // Slots already at their target, or moving the same way as the shift, keep
                        // their shown start.
                        if (delta != 0f && (delta > 0f) != (shift > 0f)) {
                            start = end - shift
                        }
                        shifted[i] = start
                    }
                    current = shifted
                }
            }
        }
    }
    // Set before progress drops to 0, so the first frame draws every slot at its start.
    motion.from = current
    motion.to = target
    glide.floatValue = 0f
    // If cancelled, glide keeps its last value, and the next call starts from where the slots were
    // shown.
    animate(0f, 1f, animationSpec = GLIDE) { value, _ -> glide.floatValue = value }
}

/** Loads the trailer, or null on failure; [found] is set once the request succeeds. */
suspend fun fetchTrailer(id: String, number: Int, enabled: Boolean, found: Ref.BooleanRef): OdTrailer? =
    runCatching { OnDemandClient.trailer(id, number, enabled) }
        .onSuccess { found.element = true }
        .getOrNull()

/** Fetches the overview after a short delay unless one is already loaded. */
suspend fun loadOverview(state: MutableState<Pair<String?, String?>?>, card: PremiumCard, id: Int, looping: Boolean) {
    // Skips when an overview is already loaded or not looping; cancelling during the 200 ms delay
    // stops the load.
    if (state.value != null || !looping) return
    delay(200L)
    state.value = OdOverviews.load(card.mediaType, id, card.season, card.episode)
}
