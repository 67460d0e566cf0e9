/*
 * Wraps five calls behind one two-argument function. typeIds 0 to 3 forward four captured values
 * to composables with a fixed changed mask. Every other typeId treats p1 and p2 as byte counts and
 * works out how many steps remain to a fixed size. That path keeps its running minimum in a shared
 * Ref and publishes changes to a snapshot map through a Handler, so the map is written on the
 * handler's thread rather than the caller's.
 */
package au.melnerix.tv

import android.os.Handler
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.internal.Ref

/**
 * Call-site lambdas selected by [typeId] with four captured values [use1]..[use4].
 */
class MoreGamesLambda5 : Function2<Any?, Any?, Any?> {

    /**
     * For typeIds 0 to 3, p1 must be the composer and p2 is not read.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (typeId) {
            0 -> OdFocus.GameTopBar(use1 as String, use2 as String, use3 as List<*>, use4 as CalmPalette, p1 as ComposerImpl, Updater.updateChangedFlags(7))
            1 -> DashboardKt.GtvFacts(use1 as String, use2 as String, use3 as String, use4 as String, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            // use3 is passed first here because the list constructor stores the list in use3.
            2 -> DashboardKt.ShowcaseBackdropHost(use3 as List<*>, use1 as UpcomingCursor, use2 as () -> Unit, use4 as () -> Unit, p1 as ComposerImpl, Updater.updateChangedFlags(3073))
            3 -> GtvPace.GemsSide(use1 as GemsUi, use2 as GemsGame, use3 as GemsPrefs, use4 as LayoutWeightElement, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            else -> {
                val ref = use1 as Ref.ObjectRef<Int?>
                val h = use2 as Handler
                val cap = use3 as SnapshotStateMap<OdPreviewTarget, Int>
                val m = use4 as OdPreviewTarget
                val r = p1 as Long
                val budget = p2 as Long
                // Number of budget-sized steps still needed to reach 6 MiB (at least 1),
                // 0 once reached, null when the step size is not positive
                val count: Int? = if (r >= 6291456L) {
                    0
                } else if (budget <= 0L) {
                    null
                } else {
                    // This is ceiling division. With r = 5,242,880 and budget = 400,000, the
                    // shortfall is 1,048,576, which gives (1,048,576 + 399,999) / 400,000 = 3
                    // steps.
                    val steps = ((6291456L - r + budget - 1L) / budget).toInt()
                    if (steps < 1) 1 else steps
                }
                if (count != null) {
                    // Merging with the stored value keeps the recorded count from ever rising: a
                    // stored 2 and a new 3 keep 2.
                    var value: Int = count
                    val current = ref.element
                    if (current != null) {
                        value = minOf(current, value)
                    }
                    val previous = ref.element
                    // An update is posted only for a first value or a real change, so repeated
                    // calls with the same result post nothing.
                    if (previous == null || value != previous) {
                        ref.element = value
                        // Copying into a val makes the posted runnable write the number chosen
                        // now.
                        val posted = value
                        // The ref changes at once but the map write waits for the handler, so
                        // later calls compare against the new value even before this post has run.
                        h.post { cap[m] = posted }
                    }
                }
            }
        }
        return Unit
    }

    val typeId: Int

    constructor(use1: Any?, use2: Any?, use3: Any?, use4: Any?, extra: Int, typeId: Int) {
        this.typeId = typeId
        this.use1 = use1
        this.use2 = use2
        this.use3 = use3
        this.use4 = use4
    }

    constructor(list: List<*>, cursor: UpcomingCursor, function: () -> Unit, function1: () -> Unit, extra: Int) {
        this.typeId = 2
        this.use3 = list
        this.use1 = cursor
        this.use2 = function
        this.use4 = function1
    }

    /**
     * Builds the byte-count tracker with typeId 4, though any value outside 0 to 3 reaches the
     * same branch.
     */
    constructor(ref: Ref.ObjectRef<*>, handler: Handler, map: SnapshotStateMap<*, *>, target: OdPreviewTarget) {
        this.typeId = 4
        this.use1 = ref
        this.use2 = handler
        this.use3 = map
        this.use4 = target
    }

    val use1: Any?
    val use2: Any?
    val use3: Any?
    val use4: Any?
}
