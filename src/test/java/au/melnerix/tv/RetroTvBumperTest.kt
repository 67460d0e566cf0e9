package au.melnerix.tv

import android.content.Context
import au.melnerix.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Retro TV: a channel's bumper between tapes (stubs/data/retrotv.tsv's CH 9 loops every 40 s, half of it bumper). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class RetroTvBumperTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    private fun tuned() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("retrotv", Context.MODE_PRIVATE).getString("last_channel", null) != null

    /**
     * Tuning in (9, OK) while CH 9 is between tapes shows its bumper card with what comes up next; the tape
     * follows when the bumper is over. The app's client (on the stand-in's wall clock) waits for a bumper with at
     * least 12 s left.
     */
    @Test
    fun bumperThenNextTape() {
        tv.home()
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        tv.waitFor { tuned() } // the first tune: the guide, which the typed number is matched against, is in
        var n = runBlocking { RetroTvClient.now("rtv:breaks") }
        for (i in 1..60) if (!n.bump || n.durationMs - n.offsetMs < 12_000) {
            Thread.sleep(1000); n = runBlocking { RetroTvClient.now("rtv:breaks") }
        } else break
        val next = n.next.first().title
        tv.keys("9", "DPAD_CENTER")
        tv.waitFor { tv.screen().contains("UP NEXT · ") }
        val bump = tv.screen()
        assertTrue(bump, bump.contains("RETRO TV · CH 9") && bump.contains("UP NEXT · $next"))
        // Bounded: 40 settles of 1 s take over 20 s of the wall clock, longer than the bumper.
        for (i in 1..40) if (tv.screen().contains("NOW: $next")) break else tv.keys("wait:1000", "DPAD_LEFT")
        val tape = tv.screen()
        assertTrue(tape, tape.contains("NOW: $next") && !tape.contains("UP NEXT · "))
    }
}
