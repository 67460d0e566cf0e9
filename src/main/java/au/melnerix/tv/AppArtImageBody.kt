/*
 * Lays out one app tile's content inside a BoxWithConstraints, using the box's measured maxWidth
 * and maxHeight to choose between a full-tile banner and a centred column of artwork and name
 * whose sizes scale with the tile.
 */
package au.melnerix.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The body of AppArtImage's BoxWithConstraints: either a banner filling the tile, or the
// artwork centred with the app's name beneath it.
@Composable
internal fun BoxWithConstraintsScope.AppArtImageBody(
    asBanner: Boolean,
    current: AppArtwork?,
    style: AppTileStyle,
    label: String,
    showName: Boolean,
    nameSize: TextUnit,
    nameColor: Color,
) {
    if (asBanner) {
        // Banner mode requires current to be non-null, since the double-bang throws otherwise.
        // FILL crops the banner to cover the whole tile; any other style fits it inside without
        // cropping.
        Image(
            bitmap = current!!.image,
            contentDescription = label,
            modifier = Modifier.fillMaxSize(),
            contentScale = if (style == AppTileStyle.FILL) ContentScale.Crop else ContentScale.Fit,
        )
    } else {
        // The name only goes under the artwork on tiles at least 90dp tall.
        val withName = showName && maxHeight >= 90.dp
        // Artwork is capped by half the width, by half or 0.7 of the height depending on whether
        // the name shares the space, and by 180dp. Example: a 300x200dp tile with the name gives
        // min(150, min(100, 180)) = 100dp; without the name it gives min(150, 140) = 140dp.
        val artSize = minOf(maxWidth * 0.5f, minOf(maxHeight * (if (withName) 0.5f else 0.7f), 180.dp))
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (current != null) {
                Image(
                    bitmap = current.image,
                    contentDescription = null,
                    modifier = Modifier.size(artSize),
                    contentScale = ContentScale.Fit,
                )
            }
            // Without artwork the name is always shown, so the tile is never blank.
            if (withName || current == null) {
                // With an unspecified nameSize the font follows the artwork: 100dp art gives 22sp,
                // clamped to 13–30sp. The name stays on one line and is ellipsized.
                Text(
                    text = label,
                    modifier = Modifier.padding(start = 10.dp, top = 8.dp, end = 10.dp),
                    color = nameColor,
                    fontSize = if (nameSize == TextUnit.Unspecified) (artSize.value * 0.22f).coerceIn(13f, 30f).sp else nameSize,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
