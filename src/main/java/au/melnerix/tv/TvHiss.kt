/*
 * The samples are built once, on first access, from a fixed seed, so every run yields the same
 * values, each within ±2,293.
 */
package au.melnerix.tv

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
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

    /**
     * Plays the hiss once as [activity] opens the [tile]'s screen; it stops with the activity. While the screen is
     * started, what the tile shows is reported (TvHissPlayCoroutine 3: TileWatchCoroutine 7, the first report a start).
     */
    fun play(activity: ComponentActivity, tile: String) {
        activity.lifecycleScope.launch { playOnce() }
        val active = Ref.BooleanRef()
        active.element = true
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) { TileWatchCoroutine(tile, active, 7).invoke(this) }
        }
    }

    suspend fun playOnce() {
        // Plays the hiss once; failures only skip the sound.
        val track = try {
            // Static mode holds the whole clip in one buffer: 22,050 16-bit samples need
            // 44,100 bytes, hence size * 2.
            AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(22_050)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setBufferSizeInBytes(TvHiss.samples.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
        } catch (e: Exception) {
            // No track was built, so there is nothing to release.
            return
        }
        try {
            track.write(TvHiss.samples, 0, TvHiss.samples.size)
            track.play()
            // Covers the one-second clip plus 100 ms before the track is stopped.
            delay(1100)
        } catch (e: Exception) {
            // Playback is best effort.
        } finally {
            // Wrapping stop lets release run even when stop throws, which frees the track
            // on every path.
            runCatching { track.stop() }
            track.release()
        }
    }
}
