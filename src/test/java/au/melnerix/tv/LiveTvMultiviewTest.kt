package au.melnerix.tv

import android.content.Context
import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Live TV in the new look from home's LIVE tile on the stand-in's playlist (stubs/data/iptv.tsv,
 * IptvHost; its plan allows 2 streams). Named in order: the look test leaves the new look and puts it back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LiveTvMultiviewTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /**
     * Frames only as the clock is moved on: by default each frame scheduled moves it 15 ms, so the panes' endless
     * animations ran the player's clock far ahead of the stand-in's streams (a live playlist counted as stuck, a pane
     * given up: then the TV's limit is learned as one).
     */
    @Before fun frames() = ShadowChoreographer.setPaused(true)

    /** HOME leaves Live TV, whose players would otherwise play on into the next test of this JVM. */
    @After fun leave() = tv.press("HOME")

    /** Home, then the LIVE tile (second row, middle): the browser on All channels, focus on its first channel. */
    private fun open() = tv.openLive()

    private fun prefs(name: String = "melnerix_iptv_u1001") =
        RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Back from the channels to the groups, Back again asks "Leave Live TV?"; Leave goes home. */
    @Test
    fun a1BackAsksToLeave() {
        open()
        tv.keys("BACK", "BACK", "wait:500")
        val ask = tv.screen()
        assertTrue(ask, ask.contains("Leave Live TV?") && ask.contains("Stay"))
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { tv.top is MainActivity }
        assertEquals("MainActivity", tv.top.javaClass.simpleName)
    }

    /**
     * Hold OK on Harbour Sport, Multiview: it plays in pane A and the picker adds channel 7 (typed) as pane B, the
     * layout saved; Left gives pane A the sound; a third pane is refused while the plan's two streams are in use (or
     * the TV's, when a pane failed to start on a slow machine and the TV's limit was learned as one);
     * Back, Stop all channels keeps the layout, and Multiview again offers to resume it.
     */
    @Test
    fun b1Multiview() {
        open()
        tv.keys("DPAD_DOWN", "hold:DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER", "wait:3000")
        val picker = tv.screen()
        assertTrue(picker, picker.contains("plan streams in use"))
        tv.keys("7", "wait:2000", "DPAD_CENTER", "wait:3000")
        tv.waitFor { prefs().getString("mv_last", null) != null }
        assertEquals(listOf("hs2", "cn7"), saved()[1].split(','))
        tv.keys("DPAD_LEFT", "DPAD_CENTER", "wait:500", "DPAD_CENTER", *Array(6) { "DPAD_DOWN" }, "DPAD_CENTER", "wait:3000")
        val full = tv.screen()
        assertTrue(full, full.contains("All the streams your plan allows are in use.") || full.contains("This TV can't play another channel."))
        tv.keys("DPAD_CENTER", "BACK", "wait:300", "DPAD_DOWN", "DPAD_CENTER", "wait:1000")
        assertEquals("hs2", saved()[2])
        tv.keys("hold:DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER", "wait:500")
        val entry = tv.screen()
        assertTrue(entry, entry.contains("Resume last Multiview"))
        tv.keys("DPAD_DOWN", "DPAD_CENTER", "wait:3000")
        val resumed = tv.screen()
        assertTrue(resumed, resumed.contains("Multiview · 2 channels"))
    }

    /** The saved layout (IptvMultiview.save): version, channel ids, the pane heard, groups, last small pane. */
    private fun saved() = (prefs().getString("mv_last", null) ?: "").split('\u001F')

    /**
     * Settings, Live TV look, Classic (then Aurum): the choice is kept where home's LIVE tile reads it, and the
     * tile opens that look. The new look is put back after each.
     */
    @Test
    fun c1SwitchLook() {
        for ((downs, look) in listOf(1 to IptvClassicActivity::class.java, 2 to IptvAurumActivity::class.java)) try {
            open()
            tv.keys("DPAD_LEFT", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "wait:500")
            tv.keys(*Array(5) { "DPAD_DOWN" }, "DPAD_CENTER", *Array(downs) { "DPAD_DOWN" }, "DPAD_CENTER")
            tv.waitFor { look.isInstance(tv.top) }
            assertEquals(look.simpleName.removeSurrounding("Iptv", "Activity").lowercase(), prefs("iptv_look").getString("iptv_look", null))
            tv.press("HOME")
            open()
            assertEquals(look.simpleName, tv.top.javaClass.simpleName)
        } finally {
            prefs("iptv_look").edit().putString("iptv_look", "new").commit()
            // The old look tuned its first channel and kept it as the last one, which the new look would open on.
            prefs().edit().remove("last").commit()
        }
    }

    /**
     * Settings: Refresh channels and guide asks the server and reloads; the multiview limit row turns the plan's
     * limit off and on; Remove playlist asks first. (Change playlist: LiveTvTest.b2LinkAnotherPlaylist.)
     */
    @Test
    fun d1Settings() {
        open()
        tv.keys("DPAD_LEFT", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "wait:500", "DPAD_CENTER")
        val refreshing = tv.screen()
        assertTrue(refreshing, refreshing.contains("Refreshing"))
        tv.waitFor { tv.screen().contains("Channels updated") }
        assertTrue(tv.screen().contains("Refresh channels and guide"))
        tv.keys(*Array(6) { "DPAD_DOWN" }, "DPAD_CENTER")
        assertTrue(prefs().getBoolean("mv_ignore_limit", false))
        tv.keys("DPAD_CENTER")
        assertTrue(!prefs().getBoolean("mv_ignore_limit", true))
        tv.keys("DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_CENTER")
        val confirm = tv.screen()
        assertTrue(confirm, confirm.contains("Remove this playlist?"))
    }
}
