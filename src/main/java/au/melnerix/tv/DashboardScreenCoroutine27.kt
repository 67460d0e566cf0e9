/*
 * Two effect bodies share one class, and classId picks which one runs. create copies the channels
 * flag, both states and classId into a new instance for each invoke. invokeSuspend never suspends:
 * it reads the channels flag once and rewrites appMenuIndexDelegate or appMovingDelegate. The
 * outcome therefore depends only on that flag and the current state values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.internal.ContextScope

// classId 0 resets the app menu when channels go off; classId 1 moves the on-demand focus zone.
final class `DashboardKt$DashboardScreen$27$1`(
    private val channels: Boolean,
    private val appMenuIndexDelegate: MutableState<Any?>,
    private val appMovingDelegate: MutableState<Any?>,
    completion: Continuation<Any?>?,
    private val classId: Int,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * The scope passed as value is ignored; only the completion changes between copies.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val state = appMovingDelegate
        return when (classId) {
            0 -> `DashboardKt$DashboardScreen$27$1`(channels, appMenuIndexDelegate, state, completion as Continuation<Any?>, 0)
            else -> `DashboardKt$DashboardScreen$27$1`(channels, appMenuIndexDelegate, state, completion as Continuation<Any?>, 1)
        } as Continuation<Unit>
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        val o2 = create(scope, continuation) as `DashboardKt$DashboardScreen$27$1`
        o2.invokeSuspend(Result.success(Unit))
        return Unit
    }

    override fun invokeSuspend(o: Result<Any?>): Any? {
        val unit = Unit
        val state = appMenuIndexDelegate
        val z = channels
        val state1 = appMovingDelegate
        when (classId) {
            0 -> {
                val singletons = COROUTINE_SUSPENDED
                // A failed result is rethrown before any state changes.
                o.getOrThrow()
                // When channels is false, the menu index is cleared and the moving flag is set to
                // false. When channels is true, both states are left untouched.
                if (!z) {
                    val f = HOME_TOP_PAD
                    state.value = null
                    state1.value = false
                }
                return unit
            }
            else -> {
                val singletons = COROUTINE_SUSPENDED
                o.getOrThrow()
                // With channels on, the zone becomes Skip if appMenuIndexDelegate holds
                // OdMode.Clean or the zone is already Play. For example, mode Clean with zone Play
                // gives Skip, while any other mode with a non-Play zone is left as is.
                if (z) {
                    val odSaveScope: ContextScope = OnDemandPlayerScreenKt.odSaveScope
                    if (state.value == OdMode.Clean || state1.value == OdZone.Play) {
                        state1.value = OdZone.Skip
                    }
                }
                // With channels off, only a Skip zone moves back to Play and other zones stay.
                // Because the two checks test opposite flag values, only one of them can write in
                // a given run.
                if (!z) {
                    val odSaveScope: ContextScope = OnDemandPlayerScreenKt.odSaveScope
                    if (state1.value == OdZone.Skip) {
                        state1.value = OdZone.Play
                    }
                }
                return unit
            }
        }
    }
}
