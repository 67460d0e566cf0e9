/*
 * Implements a single two-argument function whose classId picks one of several small callbacks,
 * each casting captured and both arguments to the types that branch expects. Branch 0 stores
 * layout coordinates under a string key. Branch 13 reacts to a failed stream in a multiview,
 * sometimes lowering a learned stream limit. Branch 15 writes a float into Compose snapshot state.
 * Branches 19 and 21 return a string key built from a section index, a row index and a row title.
 * Any other id returns Unit, and a classId that does not match the captured object's type fails
 * with ClassCastException at the first cast.
 */
@file:Suppress("UNCHECKED_CAST")

package au.melnerix.tv

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.LayoutCoordinates

import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.SettingsScreenState
import au.melnerix.tv.tv2.Tv2AdvRow

import kotlin.math.max
import kotlin.math.min

/** Shared function object; [classId] selects which lambda body runs on [captured]. */
class DashboardLambda38(
    val classId: Int,
    val captured: Any?,
) : Function2<Any?, Any?, Any?> {

    /**
     * Takes captured first and discards the middle Int; classId alone still chooses the branch.
     */
    constructor(captured: Any?, ignored: Int, classId: Int) : this(classId, captured)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> {
                val map = captured as MutableMap<String, LayoutCoordinates>
                val key = p1 as String
                val coordinates = p2 as LayoutCoordinates
                // A repeated key overwrites the earlier coordinates rather than adding an entry.
                map[key] = coordinates
                Unit
            }
            13 -> {
                val multiview = captured as IptvMultiview
                val stream = p1 as IptvStream
                val kind = p2 as IptvFailKind
                var count = 0
                // Ordinal 3 lowers the global learned cap before clearing. Ordinals other than 2
                // and 3 only clear the pending stream and flash usage. Ordinal 2 either learns a
                // bound or records a plain failure.
                val ordinal = kind.ordinal
                if (ordinal != 2) {
                    if (ordinal == 3) {
                        val slots: List<IptvStream> = multiview.st.slots
                        count = slots.count { it !== stream && it.playerReady }
                        val learnedCap = OdFocus.learnedCap
                        // The cap never rises and never drops below 1: with a null cap and two
                        // other ready slots it becomes min(Int.MAX_VALUE, 2) = 2, and with no
                        // ready slots it becomes 1.
                        OdFocus.learnedCap = min(learnedCap ?: Int.MAX_VALUE, max(1, count))
                    }
                    multiview.clearPending(stream)
                    multiview.flashUsage()
                } else if (stream === multiview.pendingStart && multiview.pendingNetNew &&
                    multiview.knownMax == null && !multiview.ignoringLimit
                ) {
                    val slots: List<IptvStream> = multiview.st.slots
                    // Counts other slots that already showed a first frame; the failing stream is
                    // excluded by identity, not equality.
                    count = slots.count { it !== stream && it.firstFrame }
                    val learner = multiview.learner
                    val limit = max(1, count)
                    val bound = learner.bound
                    // The bound only shrinks: an existing 3 with a limit of 5 stays 3, and a null
                    // bound takes the limit.
                    learner.bound = if (bound != null) min(bound, limit) else limit
                    val prefs = multiview.m.prefs
                    val source = multiview.source
                    // Persisted after learner.bound is updated, so the saved value matches the
                    // in-memory bound.
                    prefs.setMvBound(multiview.learner.bound, source)
                    multiview.stopNewest(stream, count, emptyList())
                } else {
                    // Reached for ordinal 2 when the stream is not the pending net-new start, a
                    // maximum is already known, or the limit is being ignored.
                    multiview.track { multiview.failed(stream) }
                    multiview.clearPending(stream)
                    multiview.flashUsage()
                }
                Unit
            }
            15 -> {
                val state = captured as MutableFloatState
                state.floatValue = p1 as Float
                Unit
            }
            19 -> {
                // Produces keys such as "1:4:Title" for section 1 and row 4.
                val state = captured as AdvancedSettingsState
                val index = p1 as Int
                val row = p2 as Tv2AdvRow
                "${state.sectionIndex}:$index:${row.title}"
            }
            21 -> {
                // Same key format as branch 19, read from a different state type.
                val state = captured as SettingsScreenState
                val index = p1 as Int
                val row = p2 as Tv2AdvRow
                "${state.sectionIndex}:$index:${row.title}"
            }
            else -> Unit
        }
    }
}
