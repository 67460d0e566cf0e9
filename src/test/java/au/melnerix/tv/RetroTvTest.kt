package au.melnerix.tv

import android.content.Context
import au.melnerix.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Retro TV: reached from home's RETRO TV tile, the stand-in's schedule (stubs/data/retrotv.tsv). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class RetroTvTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /**
     * Opens the RETRO TV tile (second row, third tile) from home and waits for the first channel to tune; returns the
     * screen and what the app's client reads as on now on CH 3 (at least 90 s of its tape left, so the screen's own
     * fetch finds the same programme).
     */
    private fun open(): Pair<String, RetroNow> {
        tv.home()
        tv.clearOfBumpers("rtv:toons", "rtv:laughs")
        val on = runBlocking { RetroTvClient.now("rtv:toons") }
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000")
        return tv.screen() to on
    }

    private fun lastChannel() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("retrotv", Context.MODE_PRIVATE).getString("last_channel", null)

    /**
     * The four parts in one walk: the app signs in once per JVM (its account state outlives Robolectric's reset, so a
     * second test method finds no sign-in screen and the tile's guard sends it home).
     * The first channel tunes full screen (the tuning card goes once the picture comes, the programme on now in the
     * bars) and is kept to resume.
     * CH+ steps to the next channel, digits + OK tune by number, LAST CH goes back.
     * Play keeps it playing, Play/Pause pauses (the bar offers PLAY). (Rewind: the top bar still reads LIVE here.)
     * Back leads to the guide; Right selects the next programme, OK on it shows its details.
     */
    @Test
    fun watchChangeControlAndGuide() {
        val (screen, on) = open()
        assertEquals("RetroTvActivity", tv.top.javaClass.simpleName)
        // The picture comes: the tuning card (and the snow under it) goes.
        tv.waitFor { "TUNING..." !in tv.screen() }
        // Any key while watching shows the bars again (Left at the first button moves nothing).
        tv.keys("DPAD_LEFT")
        val bars = tv.screen()
        assertTrue(screen + bars, "TUNING..." !in bars && bars.lines().any { it.trim('>', ' ') == "CH 3" } && bars.contains("SATURDAY TOONS") && bars.contains("NOW: ${on.title}"))
        assertEquals("rtv:toons", lastChannel())

        tv.keys("CHANNEL_UP", "wait:1000", "DPAD_LEFT")
        assertTrue(tv.screen().contains("LAUGH LINE"))
        tv.keys("8", "DPAD_CENTER", "wait:1500")
        assertEquals("rtv:jukebox", lastChannel())
        // The dial's wait the digit started ends with OK: no NOT FOUND after it; a number no channel has shows it.
        assertTrue(tv.screen(), "NOT FOUND" !in tv.screen())
        tv.keys("7", "DPAD_CENTER")
        assertTrue(tv.screen(), "NOT FOUND" in tv.screen())
        tv.keys("LAST_CHANNEL", "wait:1000")
        assertEquals("rtv:laughs", lastChannel())

        // Play while playing leaves it playing (the bar still offers PAUSE).
        tv.keys("MEDIA_PLAY")
        assertTrue(tv.screen(), tv.screen().lines().any { it.trim('>', ' ') == "PAUSE" })
        tv.keys("MEDIA_PLAY_PAUSE")
        val paused = tv.screen()
        assertTrue(paused, paused.lines().any { it.trim('>', ' ') == "PLAY" })

        tv.keys("BACK")
        val guide = tv.screen()
        assertTrue(guide, guide.contains("NOW PLAYING"))
        tv.keys("DPAD_RIGHT", "DPAD_CENTER")
        val details = tv.screen()
        assertTrue(details, details.contains("LATER · ") && details.contains("BACK CLOSE"))
        // Back closes the details and goes no further.
        tv.keys("BACK")
        assertTrue(tv.screen(), "BACK CLOSE" !in tv.screen() && "TV Guide" in tv.screen())
        assertEquals("RetroTvActivity", tv.top.javaClass.simpleName)
    }
}
