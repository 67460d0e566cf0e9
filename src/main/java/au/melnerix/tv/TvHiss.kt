/*
 * The samples are built once, on first access, from a fixed seed, so every run yields the same
 * values, each within ±2,293.
 */
package au.melnerix.tv

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlin.random.Random

// One second of quiet white noise at 22.05 kHz, faded in over the first 441 samples
// and faded out over the last 6615.
object TvHiss {
    val samples: ShortArray by lazy {
        val random = Random(0x0b)
        ShortArray(22_050) { index ->
            val edge = 441
            val ramp = when {
                index < edge -> index.toFloat() / edge
                // Index 15,436 gives 6,614/6,615 and index 22,049 gives 1/6,615.
                index > 15_435 -> (22_050 - index).toFloat() / 6_615
                else -> 1f
            }
            (((random.nextFloat() * 2f - 1f) * 0.07f * ramp) * Short.MAX_VALUE)
                .toInt()
                .toShort()
        }
    }

    /** Plays the hiss once as [activity] opens the [tile]'s screen; it stops with the activity. */
    fun play(activity: ComponentActivity, tile: String) {
        activity.lifecycleScope.launch { TvHissPlayCoroutine(0).invoke(null) }
    }
}
