/*
 * Packs several unrelated callbacks into one three-argument function, with classId choosing which
 * one runs and target holding what it acts on. Case 0 measures and places a layout, and case 1
 * unpacks a Pair into a two-argument composable. Case 2 forwards a throwable to a handler, case 3
 * unlocks a mutex, and any other id releases a semaphore.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.sync.MutexImpl
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl

class GtvHomeLambda5(
    val classId: Int,
    val target: Any,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Builds case 3, which unlocks the given mutex.
     */
    constructor(mutex: MutexImpl, owner: Any?) : this(3, mutex)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any = when (classId) {
        0 -> {
            val state = target as State<Dp>
            val scope = p1 as MeasureScope
            val measurable = p2 as Measurable
            val constraints = p3 as Constraints
            // Full width, height from the state less 34dp and the 58dp top offset, but at least 120dp
            val minY = with(scope) { 58.dp.roundToPx() }
            // A state of 400dp gives 366dp less 58dp, which is 308dp. A state of 200dp gives
            // 108dp, which the next step raises to 120dp.
            val height = with(scope) { (state.value - 34.dp).roundToPx() }.minus(minY)
            val height2 = with(scope) { if (height < 120.dp.roundToPx()) 120.dp.roundToPx() else height }
            val placeable = measurable.measure(Constraints.fixed(constraints.maxWidth, height2))
            // The layout claims the full incoming size, while the child, fixed at height2, is
            // shifted down by minY through case 0 of GtvHomeLambda8.
            scope.layout(constraints.maxWidth, constraints.maxHeight, emptyMap(), GtvHomeLambda8(minY, 0, placeable))
        }
        1 -> {
            val composable = target as ComposableLambda
            val tuple = p1 as Pair<*, *>
            val composer = p2 as Composer
            val flags = p3 as Int
            val scopeChanged = flags or when {
                flags and 6 != 0 -> flags
                (if (flags and 8 == 0) composer.changed(tuple) else composer.changedInstance(tuple)) -> 4
                else -> 2
            }
            if (composer.shouldExecute(scopeChanged and 19 != 18, scopeChanged and 1)) {
                // The pair's two halves become the composable's two arguments, followed by the
                // composer.
                composable.invoke(tuple.first, tuple.second, composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
        }
        2 -> {
            (target as Function1<Throwable?, Unit>).invoke(p1 as Throwable?)
        }
        3 -> {
            (target as MutexImpl).unlock(null)
        }
        else -> {
            (target as SemaphoreAndMutexImpl).release()
        }
    }
}
