package au.melnerix.tv

import android.content.Context
import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Live TV's Classic and Aurum looks (IptvScreen serves both: each check is run in each look) from home's LIVE
 * tile, the look chosen where the tile reads it (`iptv_look`), on the stand-in's playlist of u1001
 * (stubs/data/iptv.tsv: Kestrel News first, West Sport's stream gone; Spare Line its standby login).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class LiveTvLooksTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /** Frames only as the clock is moved on (LiveTvMultiviewTest.frames). */
    @Before fun frames() = ShadowChoreographer.setPaused(true)

    /** HOME leaves the look, whose player would otherwise play on into the next test of this JVM. */
    @After fun leave() = tv.press("HOME")

    private fun prefs(name: String = "melnerix_iptv_u1001") =
        RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Home's LIVE tile with [look] chosen: the look opens and tunes the first channel (Kestrel News). */
    private fun open(look: String) {
        prefs("iptv_look").edit().putString("iptv_look", look).commit()
        tv.openLive()
        tv.waitFor { last() == "kn1" }
    }

    /** The channel the look keeps as the last one watched (IptvPrefs.setLastChannel on each tune). */
    private fun last() = prefs().getString("last", null)

    /**
     * The LIVE tile opens [activity], which tunes the first channel; Right shows its banner; Down zaps to the next,
     * Last channel goes back; 5 (typed) tunes West Sport, whose stream is gone: after the player's retries the
     * provider's refusal shows, and OK tunes it again (the message goes until the retries run out).
     */
    private fun watch(look: String, activity: String) {
        open(look)
        assertEquals(activity, tv.top.javaClass.simpleName)
        tv.keys("DPAD_RIGHT")
        assertTrue(tv.screen(), tv.screen().contains("Kestrel News"))
        tv.keys("DPAD_DOWN")
        assertEquals("hs2", last())
        assertTrue(tv.screen(), tv.screen().contains("Harbour Sport"))
        tv.keys("LAST_CHANNEL")
        assertEquals("kn1", last())
        tv.keys("5", "wait:2000")
        assertEquals("ws5", last())
        tv.waitFor { tv.screen().contains("The provider refused this channel") }
        assertTrue(tv.screen(), tv.screen().contains("The provider refused this channel"))
        tv.keys("DPAD_CENTER")
        assertTrue(tv.screen(), !tv.screen().contains("The provider refused this channel"))
    }

    @Test fun a1ClassicWatch() = watch("classic", "IptvClassicActivity")

    @Test fun b1AurumWatch() = watch("aurum", "IptvAurumActivity")

    /** Left lists All Channels at the one playing; Right, a held OK makes Harbour Sport a favourite; OK tunes it. */
    private fun list(look: String) {
        open(look)
        tv.keys("DPAD_LEFT")
        assertTrue(tv.screen(), tv.screen().contains("All Channels") && tv.screen().contains("2  Harbour Sport"))
        tv.keys("DPAD_RIGHT", "hold:DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("Added Harbour Sport to Favourites") && tv.screen().contains("* 2  Harbour Sport"))
        tv.keys("DPAD_CENTER")
        assertEquals("hs2", last())
    }

    /** Guide shows the channels' rows with the playing one's programmes; Down, OK tunes the next row's channel. */
    private fun guide(look: String) {
        open(look)
        tv.keys("GUIDE")
        tv.waitFor { "Harbour Derby Live" in tv.screen() }
        assertTrue(tv.screen(), tv.screen().contains("1  Kestrel News") && tv.screen().contains("Harbour Derby Live"))
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        assertEquals("hs2", last())
    }

    /** Search, typed "coast": Coast News is found; Right past the keyboard into the results, OK tunes it. */
    private fun search(look: String) {
        open(look)
        tv.keys("SEARCH", "text:coast", "wait:500")
        assertTrue(tv.screen(), tv.screen().contains("COAST") && tv.screen().contains("7  Coast News"))
        tv.keys(*Array(6) { "DPAD_RIGHT" }, "DPAD_CENTER")
        assertEquals("cn7", last())
    }

    /**
     * Settings (the list's last group; its first row switches to the standby login, Spare Line): Refresh asks the
     * server; Switch to the new look keeps the choice where the LIVE tile reads it and opens the new look.
     */
    private fun settings(look: String) {
        open(look)
        tv.keys("DPAD_LEFT", "DPAD_UP", "CHANNEL_DOWN", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("Kestrel Home") && tv.screen().contains("Switch to the new look"))
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "Refreshing - give it a minute" in tv.screen() }
        assertTrue(tv.screen(), tv.screen().contains("Refreshing - give it a minute"))
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { tv.top is IptvActivity }
        assertEquals("new", prefs("iptv_look").getString("iptv_look", null))
        assertEquals("IptvActivity", tv.top.javaClass.simpleName)
    }

    /**
     * 9 (no such channel) says so; Settings, Link a playlist shows a code and where to enter it; Back (to
     * Settings, to the list) and Back again ask to leave; Right, OK leaves for home.
     */
    private fun numberLinkLeave(look: String) {
        open(look)
        tv.keys("9", "wait:2000")
        assertTrue(tv.screen(), tv.screen().contains("No channel 9"))
        tv.keys("DPAD_LEFT", "DPAD_UP", "CHANNEL_DOWN", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "and enter" in tv.screen() }
        assertTrue(tv.screen(), tv.screen().contains("Go to https://") && tv.screen().contains("and enter"))
        tv.keys("BACK", "BACK", "BACK")
        assertTrue(tv.screen(), tv.screen().contains("Leave Live TV?"))
        tv.keys("DPAD_RIGHT", "DPAD_CENTER")
        tv.waitFor { tv.top is MainActivity }
        assertEquals("MainActivity", tv.top.javaClass.simpleName)
    }

    @Test fun c1ClassicList() = list("classic")
    @Test fun c2AurumList() = list("aurum")
    @Test fun d1ClassicGuide() = guide("classic")
    @Test fun d2AurumGuide() = guide("aurum")
    @Test fun e1ClassicSearch() = search("classic")
    @Test fun e2AurumSearch() = search("aurum")
    @Test fun f1ClassicSettings() = settings("classic")
    @Test fun f2AurumSettings() = settings("aurum")
    @Test fun g1ClassicNumberLinkLeave() = numberLinkLeave("classic")
    @Test fun g2AurumNumberLinkLeave() = numberLinkLeave("aurum")

    /**
     * The other Settings rows, in Classic, on the stand-in's u1020 (code CLSW4682: u1001's two playlists, so switching and
     * removing change no other test's account): Categories, OK on AU | News hides it (kept in hidden_categories); Back
     * to Settings, on its first row: OK switches to the standby login, Spare Line; Remove playlist, OK twice, leaves
     * none linked: the link overlay asks for one. Signed out after, for the next test's u1001.
     */
    @Test fun h1ClassicCategoriesStandbyRemove() = try {
        tv.start()
        if ("Codes last 15 minutes." !in tv.screen()) (tv.top as MainActivity).signOut()
        repeat(3) { if ("Codes last 15 minutes." in tv.screen()) tv.keys("text:CLSW4682", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN",
            "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000") }
        prefs("iptv_look").edit().putString("iptv_look", "classic").commit()
        tv.openLive()
        tv.keys("DPAD_LEFT", "DPAD_UP", "CHANNEL_DOWN", "DPAD_CENTER", *Array(4) { "DPAD_DOWN" }, "DPAD_CENTER", "DPAD_DOWN",
            "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("[ ] AU | News") && tv.screen().contains("[x] AU | Sport"))
        assertEquals(setOf("AU | News"), prefs("melnerix_iptv_u1020").getStringSet("hidden_categories", null))
        tv.keys("BACK", "DPAD_CENTER")
        tv.waitFor { "Now using Spare Line" in tv.screen() }
        assertTrue(tv.screen(), tv.screen().contains("Spare Line - 2 channels") && tv.screen().contains("Switch to Kestrel Home"))
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("Press OK again to remove"))
        tv.keys("DPAD_CENTER")
        tv.waitFor { "and enter" in tv.screen() }
        assertTrue(tv.screen(), tv.screen().contains("Link a playlist") && tv.screen().contains("and enter"))
    } finally {
        tv.press("HOME")
        (tv.top as? MainActivity)?.signOut()
    }
}
