/*
 * Holds the suspension state for OdFocus.gameSecond: the label and last result are stored here,
 * and each resume passes this object back into that function.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class GameSecondContinuation(
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    /**
     * Records where gameSecond suspended; its sign bit is set on resume.
     */
    var label: Int = 0

    var result: Any? = null
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Marks the state machine as being resumed.
        this.label = this.label or Integer.MIN_VALUE
        return OdFocus.gameSecond(this)
    }
}
