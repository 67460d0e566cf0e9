package au.melnerix.tv

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

// Prebuilt shapes and brushes for drawing one gem.
/**
 * Stores the given paths and brushes as they are. Nothing is copied, so later changes to those
 * objects show up here.
 */
class GemArt(
    val body: Path,
    val table: Path,
    val lightFacets: Path,
    val darkFacets: Path,
    val bodyBrush: Brush,
    val tableBrush: Brush,
    val rim: Color,
)
