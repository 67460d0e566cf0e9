/*
 * Two coroutine bodies share one class, chosen by which constructor set classId. Several fields
 * hold different types per body: in body 1, rowAddingDelegate holds a Pair, rowMovingDelegate the
 * settings and focusDelegate the player. create rebuilds an instance of the same kind from those
 * fields with a new completion, and invoke runs its invokeSuspend. Body 0 never suspends. Body 1
 * suspends once a second in a countdown and resumes through invokeSuspend, keeping its progress in
 * homePresses, tileCount and rowMenuDelegate between steps.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.media3.exoplayer.ExoPlayer
import au.melnerix.tv.tv2.Tv2PlayerSettings
import kotlin.Pair
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.internal.ContextScope

// classId 0 handles a home press on the dashboard; classId 1 runs the auto-skip countdown and then seeks.
final class `DashboardKt$DashboardScreen$28$1` : SuspendLambda, Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private val classId: Int
    /**
     * Body 0 reads this as a count that must be nonzero for anything to happen; body 1 stores the
     * seconds left here while suspended.
     */
    private var homePresses: Int = 0
    /**
     * Body 0 reads this as the tile count; body 1 uses it as the resume label, 0 before the first
     * run and 1 after suspending in delay.
     */
    private var tileCount: Int = 0
    private val appMenuIndexDelegate: MutableState<Any?>
    private val appMovingDelegate: MutableState<Any?>
    private val rowHandleDelegate: MutableState<String?>
    /**
     * Mutable because body 1 saves the Pair here before each suspension, so the resumed run can
     * read it back.
     */
    private var rowMenuDelegate: Any?
    private val rowAddingDelegate: Any?
    private val rowMovingDelegate: Any?
    private val focusDelegate: Any?

    constructor(
        i: Int,
        i1: Int,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        state2: MutableState<String?>,
        state3: MutableState<Any?>,
        state4: MutableState<Any?>,
        state5: MutableState<Any?>,
        state6: ParcelableSnapshotMutableIntState,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        classId = 0
        homePresses = i
        tileCount = i1
        appMenuIndexDelegate = state
        appMovingDelegate = state1
        rowHandleDelegate = state2
        rowMenuDelegate = state3
        rowAddingDelegate = state4
        rowMovingDelegate = state5
        focusDelegate = state6
    }

    constructor(
        pair: Pair<*, *>,
        settings: Tv2PlayerSettings,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        state2: MutableState<String?>,
        player: ExoPlayer,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        classId = 1
        rowAddingDelegate = pair
        rowMovingDelegate = settings
        appMenuIndexDelegate = state
        appMovingDelegate = state1
        rowHandleDelegate = state2
        focusDelegate = player
        // Starts null and is filled only by the countdown loop.
        rowMenuDelegate = null
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (classId) {
            0 -> {
                val i = homePresses
                val i1 = tileCount
                // These casts hold only because the body 0 constructor stored state objects in
                // these fields.
                val state = rowMenuDelegate as MutableState<Any?>
                val state1 = rowAddingDelegate as MutableState<Any?>
                val state2 = rowMovingDelegate as MutableState<Any?>
                val state3 = focusDelegate as ParcelableSnapshotMutableIntState
                `DashboardKt$DashboardScreen$28$1`(
                    i, i1, appMenuIndexDelegate, appMovingDelegate,
                    rowHandleDelegate, state, state1, state2, state3, completion as Continuation<Any?>)
            }
            else -> {
                val pair = rowAddingDelegate as Pair<*, *>
                val settings = rowMovingDelegate as Tv2PlayerSettings
                val player = focusDelegate as ExoPlayer
                `DashboardKt$DashboardScreen$28$1`(
                    pair, settings, appMenuIndexDelegate, appMovingDelegate,
                    rowHandleDelegate, player, completion as Continuation<Any?>)
            }
        } as Continuation<Unit>
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return when (classId) {
            0 -> {
                val o2 = create(scope, continuation) as `DashboardKt$DashboardScreen$28$1`
                o2.invokeSuspend(Result.success(Unit))
                Unit
            }
            else -> (create(scope, continuation) as `DashboardKt$DashboardScreen$28$1`).invokeSuspend(Result.success(Unit))
        }
    }

    override fun invokeSuspend(o: Result<Any?>): Any? {
        val o1 = focusDelegate
        val o2 = rowMovingDelegate
        val state = appMenuIndexDelegate
        val o3 = rowAddingDelegate
        val o4 = Unit
        val state1 = appMovingDelegate
        val state2 = rowHandleDelegate
        when (classId) {
            0 -> {
                val singletons = COROUTINE_SUSPENDED
                o.getOrThrow()
                // With homePresses at 0 the press is ignored entirely.
                if (homePresses != 0) {
                    val f = HOME_TOP_PAD
                    state.value = null
                    state1.value = false
                    // Closes the row handle through DashboardScreen$closeRowHandle, passing the
                    // handle, row menu, adding and moving states.
                    DashboardKt.`DashboardScreen$closeRowHandle`(
                        state2, rowMenuDelegate as MutableState<Any?>,
                        o3 as MutableState<Any?>, o2 as MutableState<Any?>)
                    // Focus is set to index 0 through DashboardScreen$lambda$95 only when there is
                    // at least one tile.
                    if (tileCount > 0) {
                        DashboardKt.`DashboardScreen$lambda$95`(o1 as ParcelableSnapshotMutableIntState, 0)
                    }
                }
                return o4
            }
            else -> {
                val singletons = COROUTINE_SUSPENDED
                // While suspended, tileCount holds the resume label and homePresses the seconds left.
                val i1 = tileCount
                var i2: Int
                val pair: Pair<*, *>
                // Label 1 means the run is resuming after delay; any other nonzero label is
                // rejected as an illegal state.
                if (i1 != 0) {
                    if (i1 != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    i2 = homePresses
                    pair = rowMenuDelegate as Pair<*, *>
                    try {
                        // A failed delay result clears the countdown shown in appMovingDelegate
                        // before rethrowing. A successful one counts down the second just waited.
                        o.getOrThrow()
                        i2--
                    } catch (e: Throwable) {
                        val odSaveScope: ContextScope = OnDemandPlayerScreenKt.odSaveScope
                        state1.value = null
                        throw e
                    }
                } else {
                    o.getOrThrow()
                    // A null pair ends the run without a countdown, as does a false flag in
                    // appMenuIndexDelegate.
                    pair = o3 as Pair<*, *>? ?: return o4
                    val odSaveScope: ContextScope = OnDemandPlayerScreenKt.odSaveScope
                    if (!(state.value as Boolean)) {
                        return o4
                    }
                    // The countdown starts from autoSkipDelaySec. A value of zero or less skips
                    // the loop and goes straight to the seek check.
                    i2 = try {
                        (o2 as Tv2PlayerSettings).autoSkipDelaySec
                    } catch (e: Throwable) {
                        val odSaveScope1: ContextScope = OnDemandPlayerScreenKt.odSaveScope
                        state1.value = null
                        throw e
                    }
                }
                try {
                    // Each pass publishes the seconds left, saves the pair, count and label 1,
                    // then waits one second. For example, a delay of 3 shows 3, 2 and 1 and then
                    // seeks.
                    while (i2 > 0) {
                        val integer = Integer(i2)
                        val odSaveScope: ContextScope = OnDemandPlayerScreenKt.odSaveScope
                        state1.value = integer
                        rowMenuDelegate = pair
                        homePresses = i2
                        tileCount = 1
                        // If delay suspends, returning COROUTINE_SUSPENDED leaves the saved fields
                        // for the resume. An immediate return falls through to the decrement
                        // instead.
                        if (suspend { delay(1000L) }.startCoroutineUninterceptedOrReturn(this as Continuation<Unit>) === singletons) {
                            return singletons
                        }
                        i2--
                    }
                } catch (e: Throwable) {
                    val odSaveScope: ContextScope = OnDemandPlayerScreenKt.odSaveScope
                    state1.value = null
                    throw e
                }
                val odSaveScope: ContextScope = OnDemandPlayerScreenKt.odSaveScope
                // The countdown display is cleared whether or not a seek follows.
                state1.value = null
                // If the handle state already equals the pair's first item, no seek is made.
                if (state2.value == pair.first) {
                    return o4
                }
                val player = o1 as ExoPlayer
                // pair.second is read as a Number and widened to Long to serve as the seek
                // position.
                val longValue = (pair.second as Number).toLong()
                (player as CalmPrefs).seekToCurrentItem(5, longValue)
                // Recording pair.first makes the check above skip a later run for the same pair.
                state2.value = pair.first as String?
                return o4
            }
        }
    }
}
