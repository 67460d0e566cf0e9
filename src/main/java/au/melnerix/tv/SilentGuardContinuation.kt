@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds silentGuard's state between suspensions, and resuming re-enters silentGuard with this
 * object and its stored result.
 */
class SilentGuardContinuation(val multiview: IptvMultiview, c: ContinuationImpl?) : ContinuationImpl(c) {
    var label = 0
    var result: Any? = null
    var stream: IptvStream? = null

    override fun invokeSuspend(r: Result<Any?>): Any? {
        result = r
        // Flags the next silentGuard call as a resumption of this continuation
        label = label or Int.MIN_VALUE
        return multiview.silentGuard(null, null, this)
    }
}
