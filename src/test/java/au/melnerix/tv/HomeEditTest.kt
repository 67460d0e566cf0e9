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

/** The tile menu's sizes and additions, by keys from home (a class of its own: HomeTest's JVM holds its four). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class HomeEditTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /**
     * In the Mixed sizes style a held OK on the first tile offers Make big, then Resize (Wide),
     * Add app (an installed app) and Add widget, each kept in home_layout's prefs; a held OK on the pinned app in the drawer
     * takes it off home. The widget added is the Schedule (the first not yet placed), which lists
     * the game the account follows (as Live TV's Sports keeps it) with its countdown.
     */
    @Test
    fun wholeHomeAddsAndSizes() {
        val app = tv.install("com.example.radio", "Radio")
        tv.home()
        val s = (tv.top as MainActivity).sessionState.value!!
        val prefs = { HomeLayout.loadPrefs(tv.top, s.serverUrl, s.username) }
        // Mixed sizes, set as Settings' Layout row sets it.
        (tv.top as MainActivity).advancedFor(s).updateHome(prefs().copy(style = HomeStyle.MOSAIC, spans = emptyMap()), false)
        val widgets = prefs().widgets.size
        val ctx = RuntimeEnvironment.getApplication()
        val uid = ctx.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).getString("user_id", null)!!
        TrayStore.saveFollows(ctx, uid, listOf(FollowedSport("nba", "401", "Hawks at Kings", System.currentTimeMillis() / 1000 + 3 * 86_400 + 3_600, emptyList(), emptyList(), null)))
        // Move, Remove, Make big, Resize, Add app, Add widget, Done (Make big leaves once the tile is big).
        tv.keys("hold:DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        val id = prefs().spans.keys.singleOrNull() ?: error(tv.screen() + prefs())
        assertEquals(TileSpan.BIG, prefs().spans[id])
        tv.keys("hold:DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER")
        assertEquals(TileSpan.WIDE, prefs().spans[id])
        tv.keys("hold:DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(tv.screen(), "Radio" in tv.screen())
        tv.keys("DPAD_CENTER")
        assertEquals(listOf(app.packageName), prefs().pinnedApps.map { it.packageName })
        tv.keys("hold:DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER")
        assertEquals("${prefs()}", widgets + 1, prefs().widgets.size)
        val schedule = tv.screen().substringAfter("SCHEDULE").lines().take(5).joinToString("\n")
        assertTrue(tv.screen(), "Hawks at Kings" in schedule && "Live in 3d" in schedule)
        // Out of editing, Up and Right to Apps: a held OK on the pinned app unpins it.
        tv.keys("BACK", "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER", "wait:500", "hold:DPAD_CENTER")
        assertEquals(emptyList<PinnedApp>(), prefs().pinnedApps)
    }
}
