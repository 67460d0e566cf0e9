/*
 * Composable body that renders GtvArtCard from stored arguments, including an optional caption and
 * progress value, so the call can run again against a given composer.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class GtvArtCardContent(
    private val visible: Boolean,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val label: String,
    private val caption: String?,
    private val progress: Float?,
    private val `$changed`: Int,
    private val `$changed1`: Int
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        // Only the first flag word gets bit 1 and goes through updateChangedFlags; the second is
        // passed on exactly as stored.
        GtvArtCard(
            visible,
            modifier,
            onClick,
            label,
            caption,
            progress,
            composer,
            Updater.updateChangedFlags(this.`$changed` or 1),
            `$changed1`
        )
    }
}
