/*
 * Re-runs DashboardKt.GtvAppCircle with the stored tile, the three up flags, tileLoading and both
 * callbacks on the ComposerImpl passed as the first argument, and ignores the second one.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class DashboardKtLambda150(
    val tile: ExtraTile,
    val upSelected: Boolean,
    val upFocused: Boolean,
    val upEnabled: Boolean,
    val tileLoading: Boolean,
    val onClick: Function0<Unit>,
    val up: Function1<Any?, Unit>,
    changed: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        val composer = p0 as ComposerImpl
        // The flags are fixed at updateChangedFlags(1) for every call.
        DashboardKt.GtvAppCircle(tile, upSelected, upFocused, upEnabled, tileLoading, onClick, up, composer, Updater.updateChangedFlags(1))
        return Unit
    }
}
