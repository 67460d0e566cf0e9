/*
 * Composable body that renders OdNetflixChrome from stored arguments: title, subtitle, item list,
 * selection index, focus and enabled state, a per-item select callback and a click handler, so the
 * call can run again against a given composer.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class NetflixChromeContent(
    private val title: String,
    private val selected: Boolean,
    private val index: Int,
    private val subtitle: String,
    private val onSelect: Function1<String, Unit>,
    private val items: List<String>,
    private val focused: Boolean,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val `$changed`: Int
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        // The changed argument to invoke is ignored; the stored flags get bit 1 set before
        // updateChangedFlags.
        OdNetflixChrome(
            title,
            selected,
            index,
            subtitle,
            onSelect,
            items,
            focused,
            enabled,
            onClick,
            composer,
            Updater.updateChangedFlags(this.`$changed` or 1)
        )
    }
}
