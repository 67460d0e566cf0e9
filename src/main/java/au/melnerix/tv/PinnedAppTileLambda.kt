package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Renders the tile of a pinned app in the current app tile style.
private class PinnedAppTileLambda(
    private val pkg: String,
    private val info: HomeTileInfo,
    private val appTileStyle: MutableState<AppTileStyle>,
) {
    @Composable
    operator fun invoke(
        selected: Boolean,
        kind: SlotKind,
        modifier: Modifier,
        onClick: () -> Unit,
    ) {
        // The style is read from state during composition, so a style change recomposes this tile.
        // The label stays as it was at construction.
        PinnedAppTile(pkg, info.label, appTileStyle.value, selected, kind, modifier, onClick)
    }
}
