/*
 * Holds a fixed snapshot of a bottom bar's values and composes WatchBottomBar from it on every
 * invoke.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Re-runs WatchBottomBar with the arguments captured at its last composition.
internal class RetroTvViewsLambda6(
    private val title: String,
    private val number: Int?,
    private val start: Long,
    private val end: Long,
    private val visible: Boolean,
    private val live: Boolean,
    private val index: Int,
    private val modifier: Modifier
) {
    @Composable
    operator fun invoke() {
        // Arguments go by position, so start/end and visible/live must keep the callee's order.
        WatchBottomBar(title, number, start, end, visible, live, index, modifier)
    }
}
