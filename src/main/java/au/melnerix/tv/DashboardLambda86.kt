/*
 * Keeps every argument of one UpcomingWidget call plus its changed mask, and replays that call
 * with the composer it is given. The mask is passed with its lowest bit set.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

// Recomposition callback for UpcomingWidget.
class DashboardLambda86(
    val items: List<*>,
    val showWhen: Boolean,
    val kind: SlotKind,
    val modifier: Modifier,
    val onClick: () -> Unit,
    val cursor: UpcomingCursor,
    val enabled: Boolean,
    val compact: Boolean,
    val italic: Boolean,
    val changed: Int,
) : (Any?, Any?) -> Any {
    override fun invoke(p1: Any?, p2: Any?): Any {
        // Arguments go through in constructor order, and p2 is not read.
        UpcomingWidget(items, showWhen, kind, modifier, onClick, cursor, enabled, compact, italic, p1 as ComposerImpl, Updater.updateChangedFlags(changed or 1))
        return Unit
    }
}
