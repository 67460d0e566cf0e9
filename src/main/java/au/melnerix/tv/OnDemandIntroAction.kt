/*
 * Builds the on-demand screen action from the captured state holders each time it is invoked. If
 * the intro has not begun, it marks the intro as started and launches a coroutine that drives the
 * intro animation. That coroutine is given the action, the title state and the same introStarted
 * flag, which is the only guard against starting the intro twice.
 */
package au.melnerix.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts the on-demand intro once, handing it the action to run afterwards.
 */
internal class OnDemandIntroAction(
    private val playing: OdPlaying,
    private val active: MutableState<Boolean>,
    private val objects: Array<Any?>,
    private val lookup: Map<Long, AvailableChannel>,
    private val coroutineScope: CoroutineScope,
    private val visible: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>,
    private val selectedId: MutableState<String?>,
    private val detailSlot: MutableState<OnDemandDetailSlot?>,
    private val searchState: MutableState<OnDemandSearchState>,
    private val lastSearchState: MutableState<OnDemandSearchState>,
    private val busy: MutableState<Boolean>,
    private val pending: MutableState<Boolean>,
    private val position: MutableState<Long>,
    private val introStarted: MutableState<Boolean>,
    private val introAnimation: Animatable<Float, AnimationVector1D>,
    private val introState: OdIntroState,
    private val titleState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The action is built before the check and from the same holder objects the screen reads,
        // so anything it later changes is visible to the screen.
        val action = OnDemandScreenAction(playing, active, objects, lookup, coroutineScope, visible, expanded, selectedId, detailSlot, searchState, lastSearchState, busy, pending, position)
        if (!introStarted.value) {
            // The flag is set synchronously, before the launch. A second quick invocation
            // therefore sees true and cannot start a second intro coroutine while the first is
            // still pending.
            introStarted.value = true
            coroutineScope.launch(block = ConfigHttpRequestBlock(introAnimation, introState, action, titleState, introStarted, null, 8))
        }
    }
}
