package au.melnerix.tv

import android.content.Context
import au.melnerix.stub.StubServer
import au.melnerix.tv.tv2.ProfileAvatars
import au.melnerix.tv.tv2.Tv2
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

/** Issue 6: Settings from home's settings pill (first press the quick panel, then "MELNERIX settings"). */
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
        tv.home()
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:1000")
        assertTrue(tv.screen(), tv.screen().contains("> Playback"))
    }

    private val settings get() = (tv.top as MainActivity).settingsState!!

    /** J20: into Playback, Right steps "Autoplay next episode" to Off, on screen and in the player store. */
    @Test
    fun changeAPlaybackValue() {
        openSettings()
        tv.keys("DPAD_RIGHT", "DPAD_RIGHT")
        assertTrue(tv.screen().contains("> Autoplay next episode\n> Starts the next episode when the Up Next countdown runs out.\n> Off"))
        assertFalse(Tv2PlayerStore.load(tv.top, settings.advanced.userId).autoplayNext)
    }

    /** J21: Look > Layout steps the skin; it applies at once and is kept in tv2_theme_prefs. */
    @Test
    fun changeTheSkin() {
        openSettings()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT")
        assertTrue(tv.screen().contains("> Retro"))
        assertEquals(Tv2Skin.RETRO, Tv2.skin)
        assertEquals("RETRO", tv.top.getSharedPreferences("tv2_theme_prefs", Context.MODE_PRIVATE).getString("skin_v2", null))
    }

    /** J22: Profile > Profile picture lists the stand-in's gallery categories; a pick is stored for the user. */
    @Test
    fun pickAProfilePicture() {
        openSettings()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER", "wait:2000")
        assertTrue(tv.screen().contains("> Cartoons\n> Anime\n> Heroes"))
        tv.keys("DPAD_RIGHT", "DPAD_CENTER")
        assertEquals("Blue", ProfileAvatars.get(tv.top, settings.advanced.username)?.label)
    }
}
