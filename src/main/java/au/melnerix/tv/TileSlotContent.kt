/*
 * Composable body that renders TileSlot for one stored tile, with its slot kind, selection, focus,
 * enabled state, modifier, click handler and an optional long-click handler, so the call can run
 * again against a given composer.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class TileSlotContent(
    private val tile: ExtraTile,
    private val kind: SlotKind,
    private val selected: Boolean,
    private val focused: Boolean,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val enabled: Boolean,
    private val onLongClick: ((ExtraTile) -> Unit)?,
    private val `$changed`: Int,
    private val `$changed1`: Int
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        // Only the first flag word gets bit 1 and goes through updateChangedFlags; the second is
        // forwarded unchanged.
        TileSlot(
            tile,
            kind,
            selected,
            focused,
            modifier,
            onClick,
            enabled,
            onLongClick,
            composer,
            Updater.updateChangedFlags(this.`$changed` or 1),
            `$changed1`
        )
    }
}
