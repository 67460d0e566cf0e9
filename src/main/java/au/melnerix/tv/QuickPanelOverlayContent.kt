/*
 * Composable body that renders QuickPanelOverlay from a stored count, date, text-taking callback,
 * title, subtitle, item list, offset and visibility, so the call can run again against a given
 * composer.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import java.util.Date

class QuickPanelOverlayContent(
    private val count: Int,
    private val date: Date,
    private val function: (String) -> Unit,
    private val title: String,
    private val items: List<String>,
    private val offset: Int,
    private val subtitle: String,
    private val visible: Boolean,
    `$changed`: Int
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        // The flags are always the constant 1: neither the changed argument nor the flag value
        // given to the constructor reaches QuickPanelOverlay.
        QuickPanelOverlay(
            count,
            date,
            function,
            title,
            items,
            offset,
            subtitle,
            visible,
            composer,
            Updater.updateChangedFlags(1)
        )
    }
}
