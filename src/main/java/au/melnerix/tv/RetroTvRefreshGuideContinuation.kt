/*
 * Carries a suspended guide refresh between pauses: its fields keep state objects and the step
 * label, and invokeSuspend stores the resumed result, then calls GtvPace.refreshGuide again with
 * this object in place of the null arguments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation of the suspending guide refresh: holds its saved state and re-enters it.
 */
internal class RetroTvRefreshGuideContinuation(completion: Continuation<Any?>?) : ContinuationImpl(
    completion
) {
    var firstState: MutableState<*>? = null
    var firstLongState: MutableLongState? = null
    var secondState: MutableState<*>? = null
    var secondLongState: MutableLongState? = null
    var label: Int = 0
    var result: Result<Any?>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks this call as a resume, while the lower bits keep the step number.
        this.label = this.label or Int.MIN_VALUE
        return GtvPace.refreshGuide(null, null, null, null, this)
    }
}
