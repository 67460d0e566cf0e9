/*
 * One class serves as a no-argument lambda whose branch is chosen by classId, and every branch
 * works on the same MutableState. Some branches read the value and convert it, or wrap it in lazy
 * list or grid interval content. Others call a stored provider factory, and the rest write a new
 * value, returning Unit.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.MutableState

// Shared body for no-argument lambdas that read or update a MutableState, picked by classId.
internal class DashboardStateAction(private val classId: Int, private val state: MutableState<Any?>) : () -> Any? {
    /**
     * classId is fixed per instance, and branches 4 to 7 and 12 behave identically. Casts on
     * generic lambda types are unchecked until the value is used.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> {
            (state.value as Number).toFloat()
        }
        1 -> {
            LazyListIntervalContent(state.value as LazyListScope.() -> Unit)
        }
        2 -> {
            LazyGridIntervalContent(state.value as LazyGridScope.() -> Unit)
        }
        3 -> {
            (state.value as () -> LazyLayoutItemProvider)()
        }
        4 -> {
            state.value = true
        }
        5 -> {
            state.value = true
        }
        6 -> {
            state.value = true
        }
        7 -> {
            state.value = true
        }
        8 -> {
            OD_TABS
            state.value = null
        }
        9 -> {
            OD_TABS
            // Returns the negation without writing it back, so the state itself is left unchanged.
            !(state.value as Boolean)
        }
        10 -> {
            OD_TABS
            state.value as GridPos?
        }
        11 -> {
            state.value = OdMode.Clean
        }
        12 -> {
            state.value = true
        }
        else -> {
            // Every id other than 0 to 12 lands here and replaces the value with today().
            state.value = today()
        }
    }
}
