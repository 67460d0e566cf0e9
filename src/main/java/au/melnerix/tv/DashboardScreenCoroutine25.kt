/*
 * A two-argument suspend block that finishes in one pass. invoke builds a fresh copy through
 * create, hands it a successful Unit result, and invokeSuspend then reads the shared
 * heldIdDelegate state against the arranged list and writes the state back. classId is fixed at
 * construction and copied by create, so every copy runs the same branch. Neither branch reaches a
 * suspension point, so invoke returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

// classId 0 drops the held tile id once no arranged tile carries it; classId 1 clamps an index into the list.
final class `DashboardKt$DashboardScreen$25$1`(
    private val arranged: List<ExtraTile>,
    private val heldIdDelegate: MutableState<Any?>,
    completion: Continuation<Any?>?,
    private val classId: Int,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * Copies the list, the state and classId into a new instance bound to the given completion;
     * value, the scope, is ignored.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val state = heldIdDelegate
        return when (classId) {
            0 -> `DashboardKt$DashboardScreen$25$1`(arranged, state, completion as Continuation<Any?>, 0)
            else -> `DashboardKt$DashboardScreen$25$1`(arranged, state, completion as Continuation<Any?>, 1)
        } as Continuation<Unit>
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        val o2 = create(scope, continuation) as `DashboardKt$DashboardScreen$25$1`
        // The result of invokeSuspend is dropped, since both branches return Unit without
        // suspending.
        o2.invokeSuspend(Result.success(Unit))
        return Unit
    }

    override fun invokeSuspend(o: Result<Any?>): Any? {
        val unit = Unit
        val list = arranged
        val state = heldIdDelegate
        when (classId) {
            0 -> {
                val singletons = COROUTINE_SUSPENDED
                // A failed result is rethrown before any state is read or written.
                o.getOrThrow()
                // A null held id skips the scan entirely and leaves the state null.
                if (state.value != null) {
                    if (list.isNotEmpty()) {
                        for (tile in list) {
                            // With held id "b" and tiles "a", "b", the match returns early and
                            // keeps "b"; with tiles "a", "c" the loop ends without a match and
                            // falls through to clear it.
                            if (tile.id == state.value) {
                                return unit
                            }
                        }
                    }
                    // Reached only when no tile matched, which includes an empty list.
                    state.value = null
                }
                return unit
            }
            else -> {
                val singletons = COROUTINE_SUSPENDED
                o.getOrThrow()
                // With 4 tiles lastIndex is 3, so 7 becomes 3 and -2 becomes 0. An empty list
                // gives an upper bound of 0, so any index becomes 0.
                state.value = OnDemandPlayerScreenKt.`OnDemandPlayerScreen$lambda$254`(state)
                    .coerceIn(0, maxOf(list.lastIndex, 0))
                return unit
            }
        }
    }
}
