/*
 * Wraps a one-argument function and adapts its argument by classId. Branch 0 casts to DrawScope
 * and returns Unit. Branch 1 casts to Long and returns the result. Branch 2 passes a SnapshotIdSet
 * and records the returned Snapshot's id in openSnapshots while holding lock. Any other classId
 * turns an Int into true when it is 0, otherwise false, and returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotIdSet
import androidx.compose.runtime.snapshots.lock
import androidx.compose.runtime.snapshots.openSnapshots
import androidx.compose.ui.graphics.drawscope.DrawScope

private class RiverRunFunctionWrapper(private val function: Function1<Any?, Any?>, private val classId: Int) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        return when (classId) {
            0 -> {
                function(input as DrawScope)
                Unit
            }
            1 -> function(input as Long)
            2 -> (function(input as SnapshotIdSet) as Snapshot).also { snapshot ->
                synchronized(lock) {
                    openSnapshots = openSnapshots.set(snapshot.snapshotId)
                }
            }
            else -> {
                function(input as Int == 0)
                Unit
            }
        }
    }
}
