package au.melnerix.tv

import androidx.compose.foundation.ScrollState

// True while the scroll position is still above row [index].
private class ScrollTargetVisible(
    private val index: Int?,
    private val scroll: ScrollState,
    private val rowStep: Float,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // With no target row, this reports false.
        val i = index ?: return false
        // The 1 px slack counts being within a pixel as arrived. For example, rowStep 200 and
        // index 3 stay true while scroll is below 599.
        return scroll.value.toFloat() < i * rowStep - 1f
    }
}
