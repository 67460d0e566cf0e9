/*
 * Builds random grey noise frames for a width and height and caches them per size. Later calls for
 * the same size return the stored list instead of generating new frames.
 */
package au.melnerix.tv

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.random.Random

/** Cached black-and-white static frames, keyed by frame size. */
abstract class SnowFrames {
    companion object {
        val cache = HashMap<Long, List<ImageBitmap>>()

        fun get(width: Int, height: Int, count: Int): List<ImageBitmap> {
            // The lock covers the whole generation step, so two callers cannot build the same size
            // at once.
            synchronized(cache) {
                // The key packs width into the high 32 bits and height into the low bits, so
                // 320×180 becomes (320 << 32) | 180.
                val key = (width.toLong() shl 32) or height.toLong()
                cache[key]?.let { return it }
                // The fixed seed makes every build produce the same frames.
                val random = Random(7)
                val frames = List(count) {
                    val pixels = IntArray(width * height)
                    for (i in pixels.indices) {
                        val f = random.nextFloat()
                        // Draws at or below 0.3 become a dark floor of 24. Higher draws scale to
                        // about 79–254.
                        val v = if (f > 0.3f) (f * 255).toInt() else 24
                        // Each pixel is fully opaque, with the same value in red, green and blue.
                        pixels[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
                    }
                    Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).asImageBitmap()
                }
                cache[key] = frames
                return frames
            }
        }
    }
}
