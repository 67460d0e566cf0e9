package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Showcase and Continue watching on home, from Premium's backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class HomeShowcaseTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /**
     * The Continue watching widget (Add widget) shows the latest part-watched title (lists.tsv), and once Premium's
     * options sheet removes it, home shows the next; the Showcase (first tile) full width in Mixed sizes goes through
     * Premium's titles and OK opens the one on show in Premium.
     */
    @Test
    fun showcaseOpensTitleAndContinueFollowsRemoval() {
        tv.home()
        // Options of the Showcase (first): Add widget, Continue watching.
        tv.keys("hold:DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER", "BACK")
        // The widget's lines, after its CONTINUE label.
        fun widget() = tv.screen().lines().dropWhile { !it.endsWith("CONTINUE") }.take(4).joinToString("\n")
        tv.waitFor { "Night Freight" in widget() }
        assertTrue(tv.screen(), "Night Freight" in widget())
        // The widget (second: down, right and up to it) opens Premium: Menu on Continue's first title, Remove from
        // Continue Watching.
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_UP", "DPAD_CENTER")
        tv.waitFor { "Continue Watching" in tv.screen() }
        tv.keys("DPAD_DOWN", "MENU")
        tv.waitFor { "Remove from Continue Watching" in tv.screen() }
        tv.keys("DPAD_DOWN", "DPAD_CENTER", "wait:2000", "HOME")
        tv.waitFor { "Harbour Lights" in widget() }
        assertTrue(tv.screen(), "Harbour Lights" in widget())
        // Mixed sizes, as Settings' Layout row sets it: the Showcase full width shows one title, and OK opens it.
        val home = tv.top as MainActivity
        val s = home.sessionState.value!!
        home.advancedFor(s).updateHome(HomeLayout.loadPrefs(home, s.serverUrl, s.username).copy(style = HomeStyle.MOSAIC), false)
        tv.keys("HOME", "wait:1000")
        val ids = (tv.top as MainActivity).upcomingState.value.map { it.tmdbId }
        tv.keys("DPAD_CENTER")
        tv.waitFor { tv.top !is MainActivity }
        assertTrue(tv.screen(), ids.isNotEmpty() && tv.top.intent.getIntExtra("od_open_tmdb_id", -1) in ids)
    }
}
