@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package au.melnerix.tv

import androidx.collection.MutableScatterSet
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.foundation.gestures.ScrollableNode
import androidx.compose.foundation.gestures.`ScrollableNode$setScrollSemanticsActions$1$1`
import androidx.compose.runtime.ComposeNodeLifecycleCallback
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MovableContent
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.RememberObserverHolder
import androidx.compose.runtime.collection.ScatterSetWrapper
import androidx.compose.runtime.composeRuntimeError
import androidx.compose.runtime.internal.RememberEventDispatcher
import androidx.compose.runtime.snapshots.ReaderKind
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.runtime.snapshots.StateObjectImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.Tv2ColorWheelPanel
import au.melnerix.tv.tv2.SettingsScreenState
import au.melnerix.tv.tv2.Tv2AdvRow
import au.melnerix.tv.tv2.Tv2WheelEdit

import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch

/** Shared function object; [classId] selects which lambda body runs on [captured]. */
class DashboardLambda38(
    val classId: Int,
    val captured: Any?,
) : Function2<Any?, Any?, Any?> {

    /**
     * The middle Int is discarded, and this constructor takes captured before classId.
     */
    constructor(captured: Any?, ignored: Int, classId: Int) : this(classId, captured)

    /**
     * What p1 and p2 mean depends on classId. A value of the wrong type fails its cast with
     * ClassCastException, and each branch ignores any argument it does not cast.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> {
                val map = captured as MutableMap<String, LayoutCoordinates>
                val key = p1 as String
                val coordinates = p2 as LayoutCoordinates
                // Registering the same key again replaces the earlier coordinates.
                map[key] = coordinates
                Unit
            }
            1 -> {
                val transition = captured as InfiniteTransition
                val composer = p1 as ComposerImpl
                transition.run(updateChangedFlags(1), composer)
                Unit
            }
            2 -> {
                val node = captured as ScrollableNode
                val x = p1 as Float
                val y = p2 as Float
                node.coroutineScope.launch(
                    block = `ScrollableNode$setScrollSemanticsActions$1$1`(node, x, y, null)
                        as suspend CoroutineScope.() -> Unit,
                )
                // true is returned as soon as the scroll is launched, before it finishes.
                true
            }
            3 -> {
                val vertical = captured as BiasAlignment.Vertical
                val size = p1 as IntSize
                // Only the vertical offset is computed, and x is always 0. With content height 0
                // the item is aligned inside the full height; a centred bias on height 100 gives y
                // = 50.
                IntOffset(0, vertical.align(0, size.height))
            }
            4 -> {
                val dispatcher = captured as RememberEventDispatcher
                val value = p2
                // A value can match more than one of these checks. A node callback goes into both
                // the lazily created releasing set and leaving.
                if (value is ComposeNodeLifecycleCallback) {
                    var releasing = dispatcher.releasing
                    if (releasing == null) {
                        releasing = MutableScatterSet()
                        dispatcher.releasing = releasing
                    }
                    releasing.plusAssign(value)
                    dispatcher.leaving.add(value)
                }
                if (value is RememberObserverHolder) dispatcher.forgetting(value)
                if (value is RecomposeScopeImpl) value.release()
                Unit
            }
            5 -> {
                val content = captured as MovableContent<Any?>
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                // When the composer says not to execute, skipToGroupEnd keeps the existing content
                // of the group instead of leaving it unvisited.
                if (composer.shouldExecute(changed and 0b0001, (changed and 0b0011) != 0b0010)) {
                    composer.invokeMovableContentLambda(
                        content,
                        composer.currentCompositionLocalScope(),
                        null,
                        false,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            6 -> {
                val recomposer = captured as Recomposer
                val changed = p1 as Set<Any>
                var continuation: CancellableContinuation<Unit>? = null
                // Invalidations are recorded under stateLock, but the returned continuation is
                // resumed after the lock is released, so the resumed work never runs while the
                // lock is held.
                synchronized(recomposer.stateLock) {
                    // Below Idle, change notifications are dropped and nothing is recorded or
                    // resumed.
                    if (recomposer._state.value >= Recomposer.State.Idle) {
                        val invalidations = recomposer.snapshotInvalidations
                        // Both paths use the same filter: a StateObjectImpl is recorded only if it
                        // is read in ReaderKind(1), and every other object is always recorded.
                        if (changed is ScatterSetWrapper<*>) {
                            (changed as ScatterSetWrapper<Any>).set.forEach { element ->
                                if (element !is StateObjectImpl || element.isReadIn(ReaderKind(1))) {
                                    invalidations.add(element)
                                }
                            }
                        } else {
                            for (element in changed) {
                                if (element is StateObjectImpl && !element.isReadIn(ReaderKind(1))) {
                                    continue
                                }
                                invalidations.add(element)
                            }
                        }
                        // deriveStateLocked may return a continuation to wake; null means there is
                        // nothing to resume.
                        continuation = recomposer.deriveStateLocked()
                    }
                }
                continuation?.resumeWith(Result.success(Unit))
                Unit
            }
            7 -> {
                val channel: SendChannel<Set<Any>> = captured as BufferedChannel<Set<Any>>
                val changed = p1 as Set<Any>
                if (changed is ScatterSetWrapper<*>) {
                    (changed as ScatterSetWrapper<Any>).set.forEach { element ->
                        if (element !is StateObjectImpl || element.isReadIn(ReaderKind(4))) {
                            // The whole change set is sent, at most once per notification, and
                            // only if some element passes the ReaderKind(4) filter. trySend never
                            // suspends this callback.
                            channel.trySend(changed)
                            return Unit
                        }
                    }
                    return Unit
                }
                if (changed.any { it !is StateObjectImpl || it.isReadIn(ReaderKind(4)) }) {
                    channel.trySend(changed)
                }
                Unit
            }
            8 -> {
                val observer = captured as SnapshotStateObserver
                val changed = p1 as Set<Any>
                // pendingChanges holds null, one Set, or a List of Sets. For example, null becomes
                // {a}; a later {b} turns it into [{a}, {b}]; a later {c} appends to give [{a},
                // {b}, {c}]. Any other value is reported as an error.
                val pendingChanges = observer.pendingChanges
                while (true) {
                    val old = pendingChanges.get()
                    val updated: Any = when (old) {
                        null -> changed
                        is Set<*> -> listOf(old, changed)
                        is List<*> -> (old as Collection<Any>) + listOf(changed)
                        else -> composeRuntimeError("Unexpected notification")
                    }
                    // The inner loop retries the compare-and-set only while the slot still holds
                    // the value it read. If another thread changed it, the outer loop rebuilds the
                    // merged value from the new contents, so no notification is lost.
                    do {
                        if (pendingChanges.compareAndSet(old, updated)) {
                            // The executor is scheduled only when drainChanges returns true.
                            // Notifications that arrive while a drain is pending only add to
                            // pendingChanges.
                            if (observer.drainChanges()) {
                                observer.onChangedExecutor(SelfAdbLambda1(10, observer))
                            }
                            return Unit
                        }
                    } while (pendingChanges.get() === old)
                }
                Unit
            }
            9 -> {
                // This and the similar branches call one composable with captured as its only data
                // argument, passing the composer from p1 and updateChangedFlags(1); p2 is ignored.
                GtvPace.BlocksNext(
                    captured as BlocksGame,
                    p1 as ComposerImpl,
                    updateChangedFlags(1),
                )
                Unit
            }
            10 -> {
                GtvPace.BricksBanner(
                    captured as BricksGame,
                    p1 as ComposerImpl,
                    updateChangedFlags(1),
                )
                Unit
            }
            11 -> {
                ClueLists(
                    captured as CrosswordGame,
                    p1 as ComposerImpl,
                    updateChangedFlags(1),
                )
                Unit
            }
            12 -> {
                IptvErrorCard(
                    captured as IptvPlayError,
                    p1 as ComposerImpl,
                    updateChangedFlags(
                        1,
                    ),
                )
                Unit
            }
            13 -> {
                val multiview = captured as IptvMultiview
                val stream = p1 as IptvStream
                val kind = p2 as IptvFailKind
                var count = 0
                val ordinal = kind.ordinal
                // For ordinal 3, learnedCap is lowered to the number of other slots with a ready
                // player, with a minimum of 1; a null cap counts as unlimited. For example, a cap
                // of 5 with 3 other ready slots becomes 3, and with 0 ready slots it becomes 1.
                if (ordinal != 2) {
                    if (ordinal == 3) {
                        val slots: List<IptvStream> = multiview.st.slots
                        count = slots.count { it !== stream && it.playerReady }
                        val learnedCap = OdFocus.learnedCap
                        OdFocus.learnedCap = min(learnedCap ?: Int.MAX_VALUE, max(1, count))
                    }
                    multiview.clearPending(stream)
                    multiview.flashUsage()
                } else if (stream === multiview.pendingStart && multiview.pendingNetNew &&
                    multiview.knownMax == null && !multiview.ignoringLimit
                ) {
                    val slots: List<IptvStream> = multiview.st.slots
                    count = slots.count { it !== stream && it.firstFrame }
                    val learner = multiview.learner
                    val limit = max(1, count)
                    val bound = learner.bound
                    // The bound only ever shrinks. With 2 other slots showing a first frame and a
                    // bound of 4, the bound becomes 2, and it is persisted before the newest
                    // stream is stopped.
                    learner.bound = if (bound != null) min(bound, limit) else limit
                    val prefs = multiview.m.prefs
                    val source = multiview.source
                    prefs.setMvBound(multiview.learner.bound, source)
                    // stopNewest gets the raw count, which can be 0, while the bound uses max(1,
                    // count).
                    multiview.stopNewest(stream, count, emptyList())
                } else {
                    multiview.track(`IptvMultiview$failed$1`(multiview, stream, null, 0))
                    multiview.clearPending(stream)
                    multiview.flashUsage()
                }
                Unit
            }
            14 -> {
                OdActionSheet(
                    captured as OdSheet,
                    p1 as ComposerImpl,
                    updateChangedFlags(1),
                )
                Unit
            }
            15 -> {
                val state = captured as ParcelableSnapshotMutableFloatState
                state.floatValue = p1 as Float
                Unit
            }
            16 -> {
                KidsShowArt(
                    captured as OdItem,
                    p1 as ComposerImpl,
                    updateChangedFlags(1),
                )
                Unit
            }
            17 -> {
                StripButton(
                    captured as ImageVector,
                    p1 as ComposerImpl,
                    updateChangedFlags(1),
                )
                Unit
            }
            18 -> {
                WizardOverlay(
                    captured as WizardStep,
                    p1 as ComposerImpl,
                    updateChangedFlags(1),
                )
                Unit
            }
            19 -> {
                val state = captured as AdvancedSettingsState
                val index = p1 as Int
                val row = p2 as Tv2AdvRow
                "${state.sectionIndex}:$index:${row.title}"
            }
            20 -> {
                Tv2ColorWheelPanel(
                    captured as Tv2WheelEdit,
                    p1 as ComposerImpl,
                    updateChangedFlags(1),
                )
                Unit
            }
            21 -> {
                val state = captured as SettingsScreenState
                val index = p1 as Int
                val row = p2 as Tv2AdvRow
                "${state.sectionIndex}:$index:${row.title}"
            }
            22 -> {
                val chars = captured as CharArray
                val text = p1 as CharSequence
                val startIndex = p2 as Int
                val index = text.indexOfAny(
                    chars,
                    startIndex,
                    false,
                )
                // Each match is a single delimiter char, so the match length is always 1. Matching
                // is case-sensitive, and null means no delimiter at or after startIndex.
                if (index < 0) {
                    null
                } else {
                    Pair(index, 1)
                }
            }
            else -> {
                // This folds over the emitting context's elements. Each element equal to its
                // counterpart in collectContext adds one to count. For Job, the count rises only
                // when the collector has a Job.
                val collector = captured as SafeCollector<*>
                var count = p1 as Int
                val element = p2 as CoroutineContext.Element
                val key = element.key
                val collectElement = collector.collectContext[key]
                if (key === Job) {
                    val collectJob = collectElement as Job?
                    var emissionParent: Job? = null
                    var job: Job? = element as Job
                    // Walk up through scope coroutines to find the job that actually emits.
                    while (job != null) {
                        if (job === collectJob || job !is ScopeCoroutine<*>) {
                            emissionParent = job
                            break
                        }
                        job = job.parentHandle?.parent
                    }
                    if (emissionParent !== collectJob) {
                        error(
                            "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " +
                                emissionParent + ", expected child of " + collectJob +
                                ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'",
                        )
                    }
                    if (collectJob != null) count++
                } else if (element !== collectElement) {
                    // Int.MIN_VALUE marks a mismatch. Any increments from the remaining elements
                    // still leave the result negative.
                    count = Int.MIN_VALUE
                } else {
                    count++
                }
                count
            }
        }
    }
}
