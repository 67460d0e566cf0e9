// snapToItemIndexInternal is internal to the foundation module.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv.tv2

import androidx.compose.foundation.lazy.grid.LazyGridState

/** Kind 0 scrolls the grid back to its first item; any other kind snaps it to [index]. */
class AvatarPickerGridScrollLambda(private val kind: Int, private val gridState: LazyGridState, private val index: Int = 0) :
    suspend (Any) -> Unit {
    /**
     * scope is never read. Kind 0 ignores index and scrolls with a suspend call. Other kinds snap
     * at once. Both leave the item at offset 0.
     */
    override suspend fun invoke(scope: Any) {
        when (kind) {
            0 -> gridState.scrollToItem(index = 0)
            else -> gridState.snapToItemIndexInternal(index, 0, forceRemeasure = true)
        }
    }
}
