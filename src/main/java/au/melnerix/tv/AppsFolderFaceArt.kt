/*
 * Draws the pinned app at index idx as label-free whole-tile art; an index outside the list throws
 * from the lookup.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class AppsFolderFaceArt(
    private val list: List<PinnedApp>,
) {
    @Composable
    operator fun invoke(
        idx: Int,
        m: Modifier,
    ) {
        val a = this.list[idx]
        AppArtImage(pkg = a.packageName, label = a.label, style = AppTileStyle.WHOLE, modifier = m, showLabel = false)
    }
}
