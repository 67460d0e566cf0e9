package au.melnerix.tv

import androidx.compose.runtime.MutableIntState

// True while the flag is set and the int state is zero.
internal class DashboardIdleCondition(private val flag: Boolean, private val state: MutableIntState) : () -> Boolean {
    /**
     * The flag is fixed at construction; when it is false, the state is never read.
     */
    override fun invoke(): Boolean = flag && state.intValue == 0
}
