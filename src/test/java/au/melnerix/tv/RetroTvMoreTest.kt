package au.melnerix.tv

import android.content.Context
import au.melnerix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack

/** Retro TV: what RetroTvTest's walk leaves out (guide OK on now, resume, ±15 s and the bar, no signal). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class RetroTvMoreTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /** From home by keys: the RETRO TV tile (second row, third tile); waits for the screen and its first tune. */
    private fun open() {
        tv.home()
        tv.clearOfBumpers("rtv:toons", "rtv:laughs")
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        tv.waitFor { lastChannel() != null }
    }

    private fun lastChannel() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("retrotv", Context.MODE_PRIVATE).getString("last_channel", null)

    /**
     * Robolectric's AudioTrack counts PCM as played once written, so the tapes' WAV tones would run minutes ahead of
     * the schedule in a second (the picture never behind live): the writes are paced here to their length by the
     * wall clock, at most half a second ahead, as TvHost's stand-in decoders pace coded audio.
     */
    private var due = 0L
    private val pace = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, f ->
        val now = System.nanoTime()
        due = maxOf(due, now) + data.size * 1_000_000_000L / (f.sampleRate * f.channelCount * 2)
        val ahead = (due - now) / 1_000_000 - 500
        if (ahead > 0) Thread.sleep(ahead)
    }

    /**
     * In the guide, OK on the row below tunes what it has on now. Leaving and opening Retro TV again resumes
     * that channel. Rewind puts the picture 15 s behind live; the bottom bar's +15 (Right to it, OK) brings it
     * back to LIVE. Down while watching steps below the first channel round to the last (CH 12, no tapes
     * yet), which shows its tuning card, then NO SIGNAL after three failed tries.
     */
    @Test
    fun guideResumeRewindAndNoSignal() {
        open()
        tv.keys("BACK", "DPAD_DOWN", "DPAD_CENTER", "wait:1000")
        assertEquals("rtv:laughs", lastChannel())
        tv.keys("BACK", "BACK", "DPAD_CENTER")
        tv.waitFor { tv.top is RetroTvActivity }
        // The screen asks for the guide again every 10 s until it has one, then tunes.
        // The watching bars, shown again by Left, name it; the tuning card goes once the picture comes.
        val watching = { s: String -> "NOW: " in s && "LAUGH LINE" in s && "TUNING..." !in s }
        var reopened = ""
        for (i in 1..15) { tv.press("DPAD_LEFT"); reopened = tv.screen(); if (watching(reopened)) break; tv.press("wait:1000") }
        assertTrue(reopened, watching(reopened))

        ShadowAudioTrack.addAudioDataListener(pace)
        tv.keys("DPAD_DOWN", "wait:1000", "MEDIA_REWIND", "DPAD_LEFT")
        val behind = tv.screen()
        assertTrue(behind, behind.contains("SATURDAY TOONS") && behind.contains("BEHIND LIVE"))
        tv.keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        val live = tv.screen()
        assertTrue(live, live.contains("PAUSE") && !live.contains("BEHIND LIVE"))

        // No tapes there: the tuning card shows from a second after the tune until the third failure.
        tv.keys("DPAD_DOWN", "wait:2000")
        val tuning = tv.screen()
        assertTrue(tuning, tuning.contains("TUNING...") && tuning.contains("CH 12 · LATE NIGHT MOVIES"))
        tv.keys("wait:5000")
        for (i in 1..10) if (!tv.screen().contains("NO SIGNAL")) tv.press("wait:1000") else break
        val lost = tv.screen()
        assertTrue(lost, lost.contains("NO SIGNAL") && lost.contains("CH 12 · LATE NIGHT MOVIES"))
        assertEquals("rtv:late night", lastChannel())
    }
}
