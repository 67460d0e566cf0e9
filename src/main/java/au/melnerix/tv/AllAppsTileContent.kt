/*
 * Composable body that renders AllAppsTile from arguments stored at construction, so the call can
 * run again later against whatever composer it is handed.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class AllAppsTileContent(
    private val items: List<HomeItem>,
    private val visible: Boolean,
    private val kind: SlotKind,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val `$changed`: Int
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        // The changed argument is ignored; bit 1 is set on the stored flags before
        // updateChangedFlags.
        AllAppsTile(items, visible, kind, modifier, onClick, composer, Updater.updateChangedFlags(this.`$changed` or 1))
    }
}
