/*
 * Adapts a one-argument function to a two-argument callback, choosing a body by classId: rerun the
 * key handler composable, return the grid item span the function computes, or call the function
 * for its effect and return Unit.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridSpanLayoutProvider.LazyGridItemSpanScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/** Two-argument callback around [function]; [classId] picks which body runs. */
class OverlayKeysLambda1(
    private val function: (Any?) -> Any?,
    private val classId: Int,
) : (Any?, Any?) -> Any? {
    override operator fun invoke(p1: Any?, p2: Any?): Any? = when (classId) {
        0 -> {
            // The second argument is cast only to check its type; its value is never used.
            p2 as Int
            // Recomposes the key handler with the same callback.
            OverlayKeyEventHandler(function, p1 as Composer, updateChangedFlags(49))
            Unit
        }
        1 -> {
            p2 as Int
            function(p1 as LazyGridItemSpanScopeImpl) as GridItemSpan
        }
        else -> {
            p2 as Unit
            function(p1)
            Unit
        }
    }
}
