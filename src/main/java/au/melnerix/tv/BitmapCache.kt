package au.melnerix.tv

import android.util.LruCache
import androidx.compose.ui.graphics.asAndroidBitmap

/**
 * Artwork cache bounded by bytes: each entry counts as its bitmap's pixels at
 * 4 bytes per pixel.
 */
class BitmapCache(maxSizeBytes: Int) : LruCache<String, AppArtwork>(maxSizeBytes) {
    /**
     * The result must be in bytes to match maxSizeBytes. A 400x225 bitmap counts as 360,000.
     */
    override fun sizeOf(key: String, value: AppArtwork): Int {
        val bitmap = value.image.asAndroidBitmap()
        return bitmap.width * bitmap.height * 4
    }
}
