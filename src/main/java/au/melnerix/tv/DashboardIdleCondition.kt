package au.melnerix.tv

import androidx.compose.runtime.ParcelableSnapshotMutableIntState

// True while the flag is set and the int state is zero.
internal class DashboardIdleCondition(private val flag: Boolean, private val state: ParcelableSnapshotMutableIntState) : () -> Boolean {
    /**
     * The flag is fixed at construction; when it is false, the state is never read.
     */
    override fun invoke(): Boolean = flag && state.intValue == 0
}
