/*
 * Loaded app art: the bitmap, banner-or-icon flag and an edge colour.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

data class AppArtwork(val image: ImageBitmap, val isBanner: Boolean, val edge: Color)
