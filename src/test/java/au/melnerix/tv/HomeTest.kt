package au.melnerix.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import au.melnerix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Issue 5: the home dashboard, driven by keys from sign-in as a user does (the tour, fresh install, closed by BACK). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class HomeTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    private fun home() {
        tv.start()
        tv.keys("text:MXTV2345", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT",
            "DPAD_CENTER", "wait:3000", "BACK")
    }

    private fun session() = (tv.top as MainActivity).sessionState.value!!

    /**
     * J1, J9, J6 in one run: home shows its header, tiles and footer; after Down, HOME puts focus back on the first
     * tile, where a held OK opens its menu: Move then Right swaps it with its neighbour, Remove takes that tile off,
     * both kept in home_layout. The header's Apps opens the drawer listing an installed app; a held OK pins it.
     */
    @Test
    fun homeEditAndDrawer() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val app = ComponentName("com.example.tube", "com.example.tube.Main")
        pm.installPackage(PackageInfo().apply {
            packageName = app.packageName
            applicationInfo = ApplicationInfo().apply { packageName = app.packageName; nonLocalizedLabel = "Tube" }
        })
        pm.addActivityIfNotPresent(app)
        pm.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        home()
        val screen = tv.screen()
        listOf("Apps", "YouTube", "RETRO TV", "Hold OK  edit home screen").forEach { assertTrue(screen, it in screen) }

        tv.keys("DPAD_DOWN", "HOME", "hold:DPAD_CENTER")
        val menu = tv.screen()
        listOf("Move", "Remove", "Add app").forEach { assertTrue(menu, it in menu) }
        tv.keys("DPAD_CENTER", "DPAD_RIGHT", "BACK", "BACK")
        val s = session()
        val order = HomeLayout.load(tv.top, s.serverUrl, s.username)!!
        // Focus followed the moved tile to the second place; Remove takes it off home.
        tv.keys("hold:DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER", "BACK")
        val prefs = HomeLayout.loadPrefs(tv.top, s.serverUrl, s.username)
        val gone = order[1]
        assertTrue("$gone $prefs", gone in prefs.hidden || HomeLayout.isWidget(gone) && gone !in prefs.widgets)

        // The drawer's card says "Open", then "Pinned".
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER", "wait:500")
        assertTrue(tv.screen(), "Open" in tv.screen())
        tv.keys("hold:DPAD_CENTER")
        assertTrue(tv.screen(), "Pinned" in tv.screen())
        val pinned = HomeLayout.loadPrefs(tv.top, s.serverUrl, s.username).pinnedApps
        assertEquals(listOf(app.packageName), pinned.map { it.packageName })
    }
}
