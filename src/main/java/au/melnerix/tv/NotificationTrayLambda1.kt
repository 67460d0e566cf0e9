/*
 * Calls a tray composable on the held state, with fixed changed flags. classIds 0 and 1 call
 * OdFocus.NotificationTray, and any other calls TrayPanelContent.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class NotificationTrayLambda1(
    private val state: NotificationTrayState,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0, 1 -> OdFocus.NotificationTray(state, composer, Updater.updateChangedFlags(1))
            else -> OdFocus.TrayPanelContent(state, composer, Updater.updateChangedFlags(7))
        }
    }
}
