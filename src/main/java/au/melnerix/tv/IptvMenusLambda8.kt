/*
 * Records a measured height in pixels into a shared int state, taking either a size or a text
 * layout result.
 */
package au.melnerix.tv

import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntSize

/** Stores a measured height in [state]; [kind] 0 takes an [IntSize], any other a [TextLayoutResult]. */
class IptvMenusLambda8(
    private val state: ParcelableSnapshotMutableIntState,
    private val kind: Int
) : Function1<Any?, Any?> {
    override operator fun invoke(input: Any?): Any? {
        when (kind) {
            // Both branches store only the height, and the width is discarded.
            0 -> state.intValue = (input as IntSize).height
            else -> state.intValue = (input as TextLayoutResult).size.height
        }
        return Unit
    }
}
