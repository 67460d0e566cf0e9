package au.melnerix.tv

import android.content.Context
import au.melnerix.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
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

/**
 * Live TV's search, groups and languages, the Live TV picks, the Live Sports group
 * and the Sports schedules with follow, from home's LIVE tile on the stand-in's playlists (stubs/data/iptv.tsv,
 * IptvHost) and schedules (stubs/data/sports.tsv, SportsHost). Named in order: the last test signs in to another account.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LiveTvSearchTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /** HOME leaves Live TV, whose players would otherwise play on into the next test of this JVM. */
    @After fun leave() = tv.press("HOME")

    private fun app() = RuntimeEnvironment.getApplication()

    private fun prefs() = app().getSharedPreferences("melnerix_iptv_u1001", Context.MODE_PRIVATE)

    /** Home's LIVE tile: the browser on All channels, focus on its first channel. */
    private fun open() {
        tv.openLive()
        assertEquals("IptvActivity", tv.top.javaClass.simpleName)
    }

    /** Waits for [text] on screen, and returns the screen. */
    private fun shows(text: String): String {
        tv.waitFor { text in tv.screen() }
        return tv.screen().also { assertTrue(it, text in it) }
    }

    /** The rail's Search, typed on the keyboard: the matching channel with what's on; Right to it, OK watches it. */
    @Test
    fun a10SearchAndWatch() {
        open()
        tv.keys("DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER", "text:harb")
        shows("1 results")
        repeat(8) { tv.press("DPAD_RIGHT") }
        tv.keys("DPAD_CENTER", "wait:1000")
        assertEquals("hs2", prefs().getString("last", null))
    }

    /**
     * Settings, Choose groups: OK on AU | News hides it (kept as hidden by you) and the browser's groups lose News;
     * Languages: OK on English drops it from the shown languages; Live Sports languages: OK on the first one keeps
     * Live Sports to it, OK on All languages lifts that.
     */
    @Test
    fun a11ChooseGroupsAndLanguages() {
        open()
        tv.keys("DPAD_LEFT", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        shows("Choose groups")
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        assertEquals(setOf("AU | News"), prefs().getStringSet("iptv_group_hide", null))
        tv.keys("BACK", "BACK", "wait:1000")
        val groups = tv.screen()
        assertTrue(groups, Regex("^> Movies$", RegexOption.MULTILINE) in groups && Regex("^> News$", RegexOption.MULTILINE) !in groups)
        tv.keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        shows("English only")
        tv.keys("DPAD_CENTER")
        assertTrue(prefs().getStringSet("iptv_group_langs", null)!!.isEmpty())
        tv.keys("BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        shows("All languages")
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        assertEquals(1, prefs().getStringSet("iptv_sports_lang", null)!!.size)
        tv.keys("DPAD_UP", "DPAD_CENTER")
        assertTrue(prefs().getStringSet("iptv_sports_lang", null) == null)
    }

    /** The groups beside the channels: Live Sports lists the channel with a live event (the stand-in's Harbour Derby). */
    @Test
    fun a13LiveSportsGroup() {
        open()
        tv.keys("DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP", "wait:500", "DPAD_RIGHT")
        shows("Harbour Derby")
        tv.keys("DPAD_CENTER", "wait:1000")
        assertEquals("hs2", prefs().getString("last", null))
        assertEquals("Live Sports", prefs().getString("group", null))
    }

    /**
     * The rail's Sports: Horse racing's meetings from the TAB stand-in; the A-League's games from the ESPN stand-in, the one on now matched to Harbour Sport,
     * which OK watches; Menu follows the next game, and its alert's intent opens Live TV's Sports on it.
     */
    @Test
    fun a14SportsScheduleAndFollow() {
        open()
        tv.keys("DPAD_LEFT", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        shows("Nothing on the UFC schedule")
        // Up wraps to the last leagues: Greyhounds, Horse racing (the TAB stand-in's meetings); then up to the A-League.
        tv.keys("DPAD_UP", "DPAD_UP")
        shows("Randwick (NSW)")
        tv.keys("DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP")
        shows("Kestrel City at West Rovers")
        tv.keys("DPAD_RIGHT", "DPAD_DOWN", "MENU")
        val follow = TrayStore.follows(app(), TrayStore.currentProfile(app())).single()
        assertEquals("aleague:740102", follow.key)
        tv.keys("DPAD_UP")
        shows("Harbour Sport channel")
        tv.keys("DPAD_RIGHT", "DPAD_CENTER", "wait:1000")
        assertEquals("hs2", prefs().getString("last", null))
        // The alert's tap: Live TV again, on Sports with the followed game lit.
        tv.press("HOME")
        tv.launch(TrayAlarms.sportIntent(app(), follow))
        tv.waitFor { "Following  ·  Menu or hold OK to stop" in tv.screen() }
        val sports = tv.screen()
        assertTrue(sports, "Following  ·  Menu or hold OK to stop" in sports && "West Oval" in sports)
        // Every day's request failing (a league path the stand-in doesn't serve) fails the load, not an empty schedule.
        assertTrue(runCatching { runBlocking { SportsSchedule.load(SPORT_LEAGUES[0].copy(path = "none")) } }.isFailure)
    }

    /**
     * An account whose playlist carries well-known channels (the stand-in's u1009, code MTTV3579: Metro Lines):
     * the Live TV group picks them by country (Seven, Nine, ABC TV, ABC News; CNN), not Local One, and OK watches one in it.
     */
    @Test
    fun z12LiveTvPicks() {
        tv.start()
        if ("Codes last 15 minutes." !in tv.screen()) (tv.top as MainActivity).signOut()
        // Signed in with its code, home by the grid (as every walk from home).
        tv.home(code = "MTTV3579")
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { tv.top is IptvActivity }
        // The groups: Favourites, Recent, Live TV, Live Sports, News, Entertainment, All channels (focused).
        tv.keys("wait:3000", "DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP", "wait:500", "DPAD_RIGHT")
        // In the table's order, named without their country prefix.
        val picks = shows("7  Seven")
        assertTrue(picks, "9  Nine FHD" in picks && "1  ABC TV HD" in picks && "30  CNN" in picks && "Local One" !in picks)
        tv.keys("DPAD_CENTER", "wait:1000")
        val metro = app().getSharedPreferences("melnerix_iptv_u1009", Context.MODE_PRIVATE)
        assertEquals("Live TV", metro.getString("group", null))
        assertEquals("sv7", metro.getString("last", null))
    }
}
