package au.melnerix.tv

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper

/** The player's music: a looping SoundPool cue, loaded once so it can play at once.
 *  Volume EASES in on [play] and back out when it is no longer wanted, so it is
 *  never a sudden blast. */
class OdMysteryMusic(context: Context) {
    internal val pool = SoundPool.Builder().setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        ).build()
    internal val loaded = mutableSetOf<Int>()
    internal val main = Handler(Looper.getMainLooper())
    private var stream = 0
    internal var wanted = false   // play() was called; play the loop once its buffer loads
    internal var released = false
    /** Current stream volume, stepped towards the target by [fader]. */
    private var volume = 0f

    /**
     * Registered before the loads below, so no completion is missed; loopId is read only when a
     * callback fires, after it has been assigned.
     */
    init {
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) {
                loaded.add(sampleId)
                // Only the loop restarts here, and only if play() came first; posting keeps play()
                // on the main thread.
                if (sampleId == loopId && wanted) main.post { play() }
            }
        }
    }

    private val loopId = pool.load(context.applicationContext, R.raw.kids_mystery_loop, 1)
    internal val tadaId = pool.load(context.applicationContext, R.raw.kids_mystery_tada, 1)

    /** Steps the volume towards its target every 40ms; stops the stream once it has
     *  faded out while unwanted. */
    internal val fader = object : Runnable {
        override fun run() {
            if (released) return
            val target = if (wanted) 0.30f else 0.0f
            // Per 40ms tick: 12/700 reaches 0.30 in about 18 ticks (~700ms); 12/450 fades out in
            // about 12 ticks (~450ms).
            val step = 12f / (if (wanted) 700L else 450L)
            volume = if (volume < target) (volume + step).coerceAtMost(target)
                else (volume - step).coerceAtLeast(target)
            if (stream != 0) pool.setVolume(stream, volume, volume)
            // The clamps land exactly on the target, so equality ends the chain.
            if (volume == target) {
                if (!wanted && stream != 0) { pool.stop(stream); stream = 0 }
            } else main.postDelayed(this, 40)
        }
    }

    fun play() {
        if (released) return
        // Start from SILENCE whenever the loop takes the stream, then let the fader swell it in.
        fun start(soundId: Int) {
            // A stream still fading out is reused, and the fader turns it back up from its current
            // volume.
            if (stream == 0) {
                volume = 0f
                stream = pool.play(soundId, 0f, 0f, 1, -1, 1f)   // loop infinitely
            }
            // Removing first keeps a single fader chain running.
            main.removeCallbacks(fader)
            main.post(fader)
        }
        wanted = true
        if (loaded.contains(loopId)) start(loopId)
    }
}
