package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/** Premium's Kids profile, its hero row and the mystery pick. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class OnDemandKidsTest {
    private val tv = TvHost()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
        /** catalog.tsv's titles of a kids certificate (G, PG, TV-Y, TV-Y7, TV-G). */
        val KIDS = listOf("Paper Boats", "Starfield Academy", "Tiny Kitchen")
    }

    /** The Kids page's endless animations would otherwise run the clock ahead frame by frame. */
    @Before fun frames() = ShadowChoreographer.setPaused(true)

    @After fun leave() { tv.press("HOME") }

    /**
     * The profile menu's Kids sweeps to the Kids profile: its hero holds the kids feed's three shows with the mystery
     * tile second; OK on it shuffles and lands on one of them, whose title page opens.
     */
    @Test
    fun kidsMysteryPick() {
        tv.openPremium()
        tv.keys("DPAD_UP", "DPAD_LEFT", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "press OK for a surprise" in tv.screen() || "Show  •" in tv.screen() || "Movie  •" in tv.screen() }
        // The hero draws under the curtain, which keeps the keys until it has swept away.
        tv.keys("wait:3000", "DPAD_RIGHT")
        val hero = tv.screen()
        assertTrue(hero, "Mystery pick  ·  press OK for a surprise" in hero)
        tv.keys("DPAD_CENTER", "wait:300")
        assertTrue(tv.screen(), "Shuffling…" in tv.screen() || "Ta-da!" in tv.screen())
        tv.waitFor { "+ My List" in tv.screen() }
        val page = tv.screen()
        assertTrue(page, "+ My List" in page && KIDS.any { "($it)" in page || it in page })
    }
}
