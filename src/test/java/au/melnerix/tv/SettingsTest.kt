package au.melnerix.tv

import android.content.Context
import au.melnerix.stub.StubServer
import au.melnerix.tv.tv2.ProfileAvatars
import au.melnerix.tv.tv2.Tv2
import au.melnerix.tv.tv2.Tv2PlayerSettings
import au.melnerix.tv.tv2.Tv2PlayerStore
import au.melnerix.tv.tv2.Tv2Skin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings from home's settings pill (first press the quick panel, then "MELNERIX settings"). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class SettingsTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /** From home, Up to the header, Right along it to the gear, OK (the quick panel, once it is open), OK on "MELNERIX settings". */
    private fun openSettings() {
        tv.home(grid = false)
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:1000")
        assertTrue(tv.screen(), tv.screen().contains("> Playback"))
    }

    private val settings get() = (tv.top as MainActivity).settingsState!!

    /** Into Playback, Right steps "Autoplay next episode" to Off, on screen and in the player store. */
    @Test
    fun changeAPlaybackValue() {
        openSettings()
        tv.keys("DPAD_RIGHT", "DPAD_RIGHT")
        assertTrue(tv.screen().contains("> Autoplay next episode\n> Starts the next episode when the Up Next countdown runs out.\n> Off"))
        assertFalse(Tv2PlayerStore.load(tv.top, settings.advanced.userId).autoplayNext)
    }

    /** Look > Layout steps the skin; it applies at once and is kept in tv2_theme_prefs. */
    @Test
    fun changeTheSkin() {
        openSettings()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT")
        assertTrue(tv.screen().contains("> Retro"))
        assertEquals(Tv2Skin.RETRO, Tv2.skin)
        assertEquals("RETRO", tv.top.getSharedPreferences("tv2_theme_prefs", Context.MODE_PRIVATE).getString("skin_v2", null))
    }

    /** Profile > Profile picture lists the stand-in's gallery categories; a pick is stored for the user. */
    @Test
    fun pickAProfilePicture() {
        openSettings()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER", "wait:2000")
        assertTrue(tv.screen().contains("> Cartoons\n> Anime\n> Heroes"))
        tv.keys("DPAD_RIGHT", "DPAD_CENTER")
        assertEquals("Blue", ProfileAvatars.get(tv.top, settings.advanced.username)?.label)
    }

    /** Home screen > Layout steps the style from Showcase rows (the default) to Big tile; home's prefs take it and keep it. */
    @Test
    fun pickAHomeLayout() {
        openSettings()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT")
        assertTrue(tv.screen(), tv.screen().contains("sideways under it.\n> Big tile\n"))
        assertEquals(HomeStyle.FEATURED, (tv.top as MainActivity).homePrefsState.value.style)
        assertEquals(HomeStyle.FEATURED, HomeLayout.loadPrefs(tv.top, settings.advanced.serverUrl, settings.advanced.username).style)
    }

    /** Advanced > "Advanced settings", OK: the Advanced settings overlay, focus on its first section. */
    private fun openAdvanced() {
        openSettings()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000")
    }

    /** Advanced settings' search: Up to the search bar, OK, type "fit"; Right past the keyboard to the hits, OK goes to the row. */
    @Test
    fun findASettingBySearch() {
        openAdvanced()
        tv.keys("DPAD_UP", "DPAD_CENTER", "text:fit")
        assertTrue(tv.screen(), tv.screen().contains("> FIT|\n") && Regex("settings? · Right, then OK to go to \\w+\n> Screen fit\n").containsMatchIn(tv.screen()))
        tv.keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        val a = settings.advanced
        assertEquals("Screen fit", a.allSections()[a.sectionIndex].rows[a.rowIndex].title)
        assertTrue(a.inRows)
    }

    /** Advanced settings > This TV > Screen fit, one step smaller (98%): applied to DisplayFit and kept in melnerix_display. */
    @Test
    fun fitThePictureToTheScreen() {
        openAdvanced()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("98%"))
        assertEquals(0.98f, DisplayFit.factor, 0.001f)
        assertEquals(0.98f, tv.top.getSharedPreferences("melnerix_display", Context.MODE_PRIVATE).getFloat("screen_fit", 0f), 0.001f)
    }

    /** Advanced settings > Reset > "Reset player & search settings", found by search: the defaults are kept in the player store. */
    @Test
    fun resetThePlayerSettings() {
        openAdvanced()
        val userId = settings.advanced.userId
        Tv2PlayerStore.save(tv.top, userId, Tv2PlayerSettings(autoplayNext = false))
        tv.keys("DPAD_UP", "DPAD_CENTER", "text:reset player")
        tv.keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "DPAD_CENTER")
        assertTrue(Tv2PlayerStore.load(tv.top, userId).autoplayNext)
    }
}
