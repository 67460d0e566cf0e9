package au.melnerix.tv

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import au.melnerix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Home's tiles and drawer opening what they name, pressed from home as a user does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class HomeTilesTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /*
     * Two tests, not four: as four tests, the third and fourth stayed on the sign-in screen (the typed code never
     * reached the stand-in), so their home never showed.
     */

    /**
     * OK on Premium opens OnDemandActivity; on YouTube, the installed YouTube client; on LIVE, live TV in the
     * default look, whose screen stays up (it reads its settings). Retro TV and the Games folder: RetroTvTest, GamesTest.
     */
    @Test
    fun featureTilesOpen() {
        val tube = tv.install("io.gh.sampledev.tizentube.cobalt", "Tube")
        tv.home()
        tv.keys("DPAD_DOWN", "DPAD_DOWN")
        assertEquals(OnDemandActivity::class.java.name, tv.okStarts()?.component?.className)
        // HOME puts focus back on the first tile; YouTube is the one below it, LIVE right of that.
        tv.keys("HOME", "DPAD_DOWN")
        assertEquals(tube, tv.okStarts()?.component)
        tv.keys("HOME", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER", "wait:2000")
        assertTrue(tv.top.javaClass.simpleName, tv.top is IptvActivity && !tv.top.isFinishing)
    }

    /**
     * A site saved in AddSiteActivity (where the PIN's "Add a site" leads) shows as a home tile on
     * the return; the All-apps drawer lists the host's apps and OK on one starts it.
     */
    @Test
    fun addedSiteShowsAndDrawerLaunchesApp() {
        tv.stockHome()
        tv.home()
        // The start's config sync (which sets the sites to the config's) has answered before the PIN's dialog would be reached.
        tv.keys("wait:3000")
        tv.top.startActivity(Intent(tv.top, AddSiteActivity::class.java))
        tv.host()
        tv.top.requireViewById<EditText>(R.id.url_input).setText("https://cartoons.example/")
        tv.top.requireViewById<Button>(R.id.save_button).performClick()
        tv.keys("wait:1000")
        val main = tv.top as MainActivity
        repeat(20) { if (main.sitesState.value.firstOrNull()?.name != "cartoons.example") tv.settle(1000) }
        assertEquals("cartoons.example", main.sitesState.value.firstOrNull()?.name)
        // Its tile, as home builds its tiles from the sites (the screen text does not reach the tiles under Robolectric).
        val tiles = HomeLayout.catalog(main.sitesState.value, { main.tileAccessState.value[it] == true }, emptyList(), emptyList())
        assertTrue("$tiles", tiles.any { it.label == "cartoons.example" })

        tv.keys("HOME", "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER", "wait:500")
        repeat(10) { if (main.appsList.value.isEmpty()) tv.settle(500) }
        assertTrue(main.showApps.value)
        // The host's apps (stubs/data/apps.tsv), by label; OK starts the first.
        assertEquals(listOf("Music", "News", "Radio"), main.appsList.value.map { it.label })
        assertEquals("com.example.music", tv.okStarts()?.component?.packageName)
    }
}
