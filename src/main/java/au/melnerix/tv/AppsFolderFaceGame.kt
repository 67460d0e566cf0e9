/*
 * Draws the game at index idx as a box painted with a brush made from the game's accent. The
 * game's art fills the box on top of that background.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class AppsFolderFaceGame(
    private val list: List<GameInfo>,
) {
    @Composable
    operator fun invoke(
        idx: Int,
        m: Modifier,
    ) {
        val g = this.list[idx]
        // The caller's modifier comes first, so its size and placement decide the area that the
        // background paints.
        Box(modifier = m.then(other = Modifier.background(brush = gameBrush(g.accent)))) {
            GameArt(id = g.id, accent = g.accent, modifier = Modifier.fillMaxSize(fraction = 1f))
        }
    }
}
