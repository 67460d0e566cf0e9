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

/** The player's Skip Recap and Skip Intro, from the stand-in's /api/ondemand/segments. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class OnDemandSkipTest {
    private val tv = TvHost()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    /** Paused frames keep the player's clock with the test's (else the 62 s recap has passed before it is read). */
    @Before fun frames() = ShadowChoreographer.setPaused(true)

    @After fun leave() { tv.press("HOME") }

    /** Harbour Lights (Continue, second) → Episodes → an episode after the first opens on Skip Recap. */
    @Test
    fun skipRecapShown() {
        tv.openPremium()
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER")
        tv.waitFor { "Season 3" in tv.screen() }
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "2. Episode 2" in tv.screen() }
        tv.keys("DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor(2000) { "Skip Recap" in tv.screen() }
        assertTrue(tv.screen(), "Skip Recap" in tv.screen())
    }
}
