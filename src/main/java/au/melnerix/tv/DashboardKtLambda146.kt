/*
 * Re-runs DashboardKt.GtvAppMenuPopup_6a0pyJM for the stored menu, modifier and popupHeight on the
 * ComposerImpl passed first, and ignores the second argument.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class DashboardKtLambda146(
    val menu: GtvAppMenu,
    val modifier: Modifier,
    val popupHeight: Float,
    val changed: Int,
    val default: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        val composer = p0 as ComposerImpl
        // Bit 0 of the stored changed is set before updating, so 2 becomes 3, and default is
        // passed unchanged.
        DashboardKt.GtvAppMenuPopup_6a0pyJM(menu, modifier, popupHeight, composer, Updater.updateChangedFlags(changed or 1), default)
        return Unit
    }
}
