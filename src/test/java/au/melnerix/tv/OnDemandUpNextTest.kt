package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Next Episode over the credits, the Up Next card and its countdown, "Still watching?". Accounts u1360
 * (UPNC2345) and u1361 (STWA2345) resume Harbour Lights S1E2 100 s and 40 s before its end (Continue, first).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class OnDemandUpNextTest {
    private val tv = TvHost()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    /** Paused frames keep the player's clock with the test's. */
    @Before fun frames() = ShadowChoreographer.setPaused(true)

    @After fun leave() { tv.press("HOME") }

    /** Continue's first title → its page → OK resumes it; no key in the player after. */
    private fun resume(code: String, before: () -> Unit = {}) {
        tv.openPremium(code)
        before()
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "Season 1" in tv.screen() }
        tv.keys("DPAD_CENTER", "wait:5000")
    }

    /** Past the credits' start the Skip slot offers Next Episode, then the Up Next card counts down; OK plays S1:E3 (on its recap). */
    @Test
    fun upNextCard() {
        resume("UPNC2345")
        repeat(6) { tv.waitFor(1000) { "Next Episode" in tv.screen() } }
        val credits = tv.screen()
        repeat(8) { tv.waitFor(1000) { "UP NEXT" in tv.screen() } }
        val card = tv.screen()
        assertTrue(credits, "Next Episode" in credits)
        assertTrue(card, "UP NEXT" in card && "Season 1  \u00b7  Episode 3" in card)
        tv.keys("DPAD_CENTER")
        tv.waitFor(2000) { "Skip Recap" in tv.screen() || "S1:E3" in tv.screen() }
        assertTrue(tv.screen(), "Skip Recap" in tv.screen() || "S1:E3" in tv.screen())
    }

    /**
     * The profile menu's Settings, Playback, "Ask if you're still watching" set to an hour by its list and, once it plays, an
     * hour with no key (the looper's clock moved on): at the episode's end the prompt pauses; Continue (OK) plays S1:E3 (on its recap).
     */
    @Test
    fun stillWatchingPrompt() {
        resume("STWA2345") {
            tv.keys("DPAD_UP", "DPAD_LEFT", "DPAD_CENTER", "wait:1000", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER", "DPAD_DOWN", "DPAD_LEFT", "DPAD_CENTER")
            assertTrue(tv.screen(), "After 1h with no button pressed" in tv.screen() && "After 3 episodes" !in tv.screen())
            tv.keys("BACK", "BACK", "DPAD_DOWN")
        }
        tv.press("wait:6000")
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61))
        repeat(5) { tv.waitFor(1000) { "STILL WATCHING?" in tv.screen() } }
        assertTrue(tv.screen(), "STILL WATCHING?" in tv.screen() && "Still watching Harbour Lights?" in tv.screen())
        tv.keys("DPAD_CENTER")
        tv.waitFor(2000) { "Skip Recap" in tv.screen() || "S1:E3" in tv.screen() }
        assertTrue(tv.screen(), "Skip Recap" in tv.screen() || "S1:E3" in tv.screen())
    }
}
