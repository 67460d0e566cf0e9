package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Autoplay of the next episode; the sleep timer's prompt at the episode's end. Account u1120
 * (UPNX2345) resumes Harbour Lights S1E2 70 s and Frontier Ridge S1E1 70 s before their ends (Continue, in that order;
 * the Harbour Lights walk runs first and keeps it first).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class OnDemandNextTest {
    private val tv = TvHost()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    /** Paused frames keep the player's clock with the test's. */
    @Before fun frames() = ShadowChoreographer.setPaused(true)

    @After fun leave() { tv.press("HOME") }

    /** Continue's [n]th title (from 0) → its page → OK resumes it. */
    private fun resume(n: Int) {
        tv.openPremium("UPNX2345")
        tv.keys("DPAD_DOWN", *Array(n) { "DPAD_RIGHT" }, "DPAD_CENTER")
        tv.waitFor { "Season 1" in tv.screen() }
        tv.keys("DPAD_CENTER", "wait:5000")
        // After the brand intro the player starts without its controls: a key shows them (on Play).
        if ("Other\u2026" !in tv.screen()) tv.keys("DPAD_UP")
    }

    /** Harbour Lights S1E2 70 s before its end: at the end the next episode (S1:E3, its recap) plays by itself. */
    @Test
    fun autoplayNextEpisode() {
        resume(0)
        // It opens on its recap (S1:E2 was resumed past its own), the controls hidden once it plays.
        repeat(3) { tv.waitFor(5000) { "Skip Recap" in tv.screen() || "S1:E3" in tv.screen() } }
        assertTrue(tv.screen(), "Skip Recap" in tv.screen() || "S1:E3" in tv.screen())
    }

    /** Frontier Ridge S1E1: the panel's Sleep row (OK steps to the end of the episode), then the sleep prompt at its end. */
    @Test
    fun sleepAtEpisodeEnd() {
        resume(1)
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_LEFT", "DPAD_CENTER")
        tv.keys(*Array(12) { "DPAD_DOWN" }, *Array(5) { "DPAD_CENTER" })
        assertTrue(tv.screen(), "Sleep at the end of the episode" in tv.screen())
        repeat(3) { tv.waitFor(5000) { "SLEEP TIMER" in tv.screen() } }
        assertTrue(tv.screen(), "SLEEP TIMER" in tv.screen() && "Paused." in tv.screen())
    }
}
