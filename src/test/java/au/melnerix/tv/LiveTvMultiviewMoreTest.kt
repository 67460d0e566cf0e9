package au.melnerix.tv

import android.content.Context
import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
 * More of multiview (four panes, CH+/CH- in a pane, a held Back, the picker's Search and Find group
 * sheets) and Settings' Remove playlist, on the stand-in's account u1010 (code FMTV3579), whose Family Line playlist
 * (stubs/data/iptv.tsv) allows four streams. Named in order: the stand-in counts a stream as in use for 20 s after
 * its last fetch, so four panes come after the tests that play fewer of the same channels; the removal last.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LiveTvMultiviewMoreTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /**
     * Each test as a fresh process of the app: Robolectric resets its data but not its statics, where the TV's limit
     * learned from a pane that failed to start (OdFocus.learnedCap, lowered to one on a slow machine) would cap the
     * next tests' multiview at one channel. Frames come only as the clock is moved on (LiveTvMultiviewTest.frames).
     */
    @Before fun freshProcess() { OdFocus.learnedCap = null; ShadowChoreographer.setPaused(true) }

    /** HOME leaves Live TV, whose players would otherwise play on into the next test of this JVM. */
    @After fun leave() = tv.press("HOME")

    /**
     * Signed in to u1010 (signing out of another account as home's profile menu does), home, then the LIVE tile: the
     * browser on All channels, focus on Family News.
     */
    private fun open() {
        tv.start()
        val user = { (tv.top as? MainActivity)?.sessionState?.value?.userId }
        tv.waitFor { user() != null || tv.screen().contains("Codes last 15 minutes.") }
        if (user() != "u1010") {
            if (user() != null) (tv.top as MainActivity).signOut()
            repeat(3) { if (user() == null) tv.keys("text:FMTV3579", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN",
                "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000") }
        }
        tv.openLive()
        assertEquals("IptvActivity", tv.top.javaClass.simpleName)
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("melnerix_iptv_u1010", Context.MODE_PRIVATE)

    /** The channels of the saved layout's panes (IptvMultiview.save, on every start of a pane). */
    private fun panes() = (prefs().getString("mv_last", null) ?: "").split('\u001F').getOrElse(1) { "" }.split(',')

    /** Hold OK on the focused channel, Multiview: it plays in pane A and the picker opens to add pane B. */
    private fun multiview() {
        tv.keys("hold:DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER")
        picker()
        ready(null)
    }

    /** Waits for the picker (its usage line), as the plan's check runs before it opens. */
    private fun picker() {
        tv.waitFor { tv.screen().contains("plan streams in use") }
        assertTrue(tv.screen(), tv.screen().contains("plan streams in use"))
    }

    /** Types [num] into the picker, which lands on it, and OK adds it; waits for the panes to play. */
    private fun add(num: Int, panes: List<String>) {
        tv.keys("$num", "wait:2000", "DPAD_CENTER")
        ready(panes)
    }

    /**
     * Waits until the saved layout holds [panes] (unless null) and no pane says Opening…: mostly in real time, as the players load on
     * their own threads while the app's clock (which gives a pane 15 s to open) moves on only as the test lets it.
     */
    private fun ready(panes: List<String>?) {
        for (i in 1..60) if (panes != null && panes() != panes || tv.screen().contains("Opening…")) Thread.sleep(500) else break
        if (panes != null) assertEquals(tv.screen(), panes, panes())
        assertTrue(tv.screen(), !tv.screen().contains("Opening…"))
    }

    /**
     * Four panes where the plan allows four streams: B by the picker, C and D by OK (the pane full screen), OK (its
     * actions), Add channel; with four the Add channel row is off.
     */
    @Test
    fun e1FourPanes() {
        open()
        multiview()
        add(2, listOf("fm1", "fm2"))
        tv.keys("DPAD_CENTER", "wait:500", "DPAD_CENTER", *Array(6) { "DPAD_DOWN" }, "DPAD_CENTER")
        picker()
        add(3, listOf("fm1", "fm2", "fm3"))
        // Three panes add Make main pane above Details.
        tv.keys("DPAD_CENTER", "wait:500", "DPAD_CENTER", *Array(7) { "DPAD_DOWN" }, "DPAD_CENTER")
        picker()
        add(4, listOf("fm1", "fm2", "fm3", "fm4"))
    }

    /** CH- tunes the heard pane (B) one channel on in its group, CH+ one back. */
    @Test
    fun b1ChannelKeysZapAPane() {
        open()
        multiview()
        add(2, listOf("fm1", "fm2"))
        tv.keys("CHANNEL_DOWN")
        ready(listOf("fm1", "fm3"))
        tv.keys("CHANNEL_UP")
        ready(listOf("fm1", "fm2"))
    }

    /** The heard pane's actions (OK full screen, OK), Remove: pane B goes, pane A plays on alone. */
    @Test
    fun b2RemoveAPane() {
        open()
        multiview()
        add(2, listOf("fm1", "fm2"))
        tv.keys("DPAD_CENTER", "wait:500", "DPAD_CENTER", *Array(5) { "DPAD_DOWN" })
        assertTrue(tv.screen(), tv.screen().contains("Remove"))
        tv.keys("DPAD_CENTER")
        ready(listOf("fm1"))
    }

    /**
     * A held Back unwinds every layer at once (the details over the pane's actions over the pane full screen) where
     * a short one closes one; held again with nothing open it asks to leave, and Stop all channels leaves.
     */
    @Test
    fun c1HeldBackUnwinds() {
        open()
        multiview()
        add(2, listOf("fm1", "fm2"))
        tv.keys("DPAD_CENTER", "wait:500", "DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN")
        val actions = tv.screen()
        assertTrue(actions, actions.contains("Show all channels") && actions.contains("Details"))
        tv.keys("DPAD_CENTER", "hold:BACK")
        val grid = tv.screen()
        assertTrue(grid, !grid.contains("Show all channels") && grid.contains("Multiview · 2 channels"))
        tv.keys("hold:BACK")
        val leave = tv.screen()
        assertTrue(leave, leave.contains("Stop all channels"))
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        assertTrue(tv.screen(), !tv.screen().contains("Stop all channels"))
    }

    /**
     * The picker's Search (Up from the top group): typed "sport" finds Family Sport, added as pane B; then Add
     * channel, Find group (the last group): typed "kids" finds AU | Kids, whose Family Kids is added as pane C.
     */
    @Test
    fun d1PickerSearchAndFind() {
        open()
        multiview()
        tv.keys("DPAD_LEFT", *Array(7) { "DPAD_UP" }, "DPAD_CENTER", "text:sport", "wait:1000", *Array(7) { "DPAD_RIGHT" }, "DPAD_CENTER")
        ready(listOf("fm1", "fm2"))
        tv.keys("DPAD_CENTER", "wait:500", "DPAD_CENTER", *Array(6) { "DPAD_DOWN" }, "DPAD_CENTER")
        picker()
        tv.keys("DPAD_LEFT", *Array(6) { "DPAD_DOWN" }, "DPAD_CENTER", "text:kids", "wait:500", *Array(7) { "DPAD_RIGHT" }, "DPAD_CENTER")
        val found = tv.screen()
        assertTrue(found, found.contains("Family Kids"))
        tv.keys("DPAD_CENTER")
        ready(listOf("fm1", "fm2", "fm3"))
    }

    /**
     * Settings, Remove playlist, Remove: the stand-in forgets the account's playlist, and Live TV shows the link
     * screen (a code and the address to enter it at).
     */
    @Test
    fun z1RemovePlaylist() {
        open()
        tv.keys("DPAD_LEFT", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "wait:500")
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("Remove this playlist?"))
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { tv.screen().contains("https://api.tvbackend.example/iptv/link") }
        assertTrue(tv.screen(), tv.screen().contains("https://api.tvbackend.example/iptv/link"))
    }
}
