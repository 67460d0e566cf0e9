package au.melnerix.tv

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The TV's audio output, as a stand-in (robolectric.properties names it): a started track plays what was written at its
 * sample rate by the wall clock, and stalls when it runs dry, as a device's does. Robolectric's own counts each write as
 * played at once, so a player emptied its buffer in an instant and waited for the stream most of the time (not playing).
 */
@Implements(AudioTrack::class)
class TvAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0.0
    private var since = 0L
    private var running = false

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = System.nanoTime()
        if (running) played = minOf(super.getPlaybackHeadPosition().toDouble(), played + (now - since) * 1e-9 * track.sampleRate)
        since = now
        return played.toInt()
    }

    @Implementation
    protected fun native_start() { getPlaybackHeadPosition(); running = true }

    @Implementation
    protected fun native_pause() { getPlaybackHeadPosition(); running = false }

    @Implementation
    override fun flush() { super.flush(); played = 0.0 }
}
