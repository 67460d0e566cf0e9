package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Premium's Vault tab and its profile menu, settings and leaving by a double Back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class OnDemandVaultTest {
    private val tv = TvHost()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    @After fun leave() { tv.press("HOME") }

    private fun seen(screen: String, vararg words: String) = words.forEach { assertTrue(screen, it in screen) }

    /** VAULT lists services.tsv's services; OK on Streamly shows its three films, the third from page 2 (its pages hold 2). */
    @Test
    fun vaultServicePages() {
        tv.openPremium()
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        tv.waitFor { "BoxSet+" in tv.screen() }
        seen(tv.screen(), "Your services", "Streamly", "BoxSet+")
        tv.keys("DPAD_CENTER")
        tv.waitFor { "Paper Boats" in tv.screen() && "Laugh Track" in tv.screen() && "The Lantern Keeper" in tv.screen() }
        seen(tv.screen(), "Streamly · Movies", "Paper Boats", "Laugh Track", "The Lantern Keeper")
    }

    /** Left from HOME opens the profile menu; OK on Settings opens Premium's own (Playback, Subtitles & audio), Back closes them; Back, Back leaves Premium. */
    @Test
    fun profileMenuSettingsAndLeave() {
        tv.openPremium()
        tv.keys("DPAD_UP", "DPAD_LEFT")
        seen(tv.screen(), "Settings", "Kids", "Leave Premium")
        tv.keys("DPAD_CENTER", "wait:1000")
        seen(tv.screen(), "Ava Thompson's profile only", "Playback", "Subtitles & audio")
        tv.keys("BACK", "wait:1000")
        assertFalse(tv.screen(), "Ava Thompson's profile only" in tv.screen())
        tv.keys("BACK")
        seen(tv.screen(), "Press Back again to leave Premium")
        tv.keys("BACK")
        tv.waitFor { tv.top is MainActivity }
        assertTrue(tv.top.javaClass.simpleName, tv.top is MainActivity)
    }
}
