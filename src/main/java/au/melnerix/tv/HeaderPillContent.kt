/*
 * Composable body that renders HeaderPill from its stored icon, label, selection state, tag and
 * optional hint, so the call can run again against a given composer.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.vector.ImageVector

class HeaderPillContent(
    private val icon: ImageVector,
    private val label: String,
    private val selected: Boolean,
    private val onClick: () -> Unit,
    private val tag: String,
    private val hint: String?,
    private val `$changed`: Int,
    private val `$changed1`: Int
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        // Only the first flag word gets bit 1 and goes through updateChangedFlags; the second is
        // passed on unchanged.
        HeaderPill(
            icon,
            label,
            selected,
            onClick,
            tag,
            hint,
            composer,
            Updater.updateChangedFlags(this.`$changed` or 1),
            `$changed1`
        )
    }
}
