/*
 * Re-runs one of two dashboard widgets, chosen by variant, with the same stored items, enabled,
 * modifier and onClick on the ComposerImpl passed as the first argument. Both branches pass flags
 * from the fixed value 385, ignore the second argument and return Unit.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class DashboardKtLambda154(
    val items: List<*>,
    val enabled: Boolean,
    val modifier: Modifier,
    val onClick: Function0<Unit>,
    changed: Int,
    // 0 shows the continue-watching widget, anything else the upcoming widget.
    val variant: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        when (variant) {
            0 -> {
                val composer = p0 as ComposerImpl
                DashboardKt.ContinueWidgetFull(items, enabled, modifier, onClick, composer, Updater.updateChangedFlags(385))
            }
            else -> {
                val composer = p0 as ComposerImpl
                DashboardKt.UpcomingWidgetFull(items, enabled, modifier, onClick, composer, Updater.updateChangedFlags(385))
            }
        }
        return Unit
    }
}
