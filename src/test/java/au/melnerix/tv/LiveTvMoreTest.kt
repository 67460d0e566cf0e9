package au.melnerix.tv

import android.content.Context
import au.melnerix.stub.StubServer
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
import java.net.URL

/**
 * More of Live TV (no playlist linked, an empty or unreadable one, a held zap; groups, favourites and recent, the guide, details), from home's LIVE tile on the stand-in's
 * playlist (stubs/data/iptv.tsv, IptvHost). Named in order: the last tests sign in to other accounts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LiveTvMoreTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /** HOME leaves Live TV, whose players would otherwise play on into the next test of this JVM. */
    @After fun leave() = tv.press("HOME")

    /** The LIVE tile (second row, middle) from home: the browser on All channels, focus on its first channel. */
    private fun open() {
        tv.home()
        live("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER")
    }

    private fun live(vararg keys: String) {
        tv.keys(*keys)
        tv.waitFor { tv.top is IptvActivity }
        tv.press("wait:3000")
        assertEquals("IptvActivity", tv.top.javaClass.simpleName)
    }

    private fun prefs(user: String = "u1001") =
        RuntimeEnvironment.getApplication().getSharedPreferences("melnerix_iptv_$user", Context.MODE_PRIVATE)

    private fun last() = prefs().getString("last", null)

    private fun favs() = prefs().getStringSet("favs", emptySet())

    /** A held Down tunes the next channel, previews the one after while held, and tunes it on release. */
    @Test
    fun a4HoldToPreview() {
        open()
        tv.keys("DPAD_DOWN", "DPAD_CENTER", "wait:3000", "hold:DPAD_DOWN", "wait:1000")
        assertEquals("mv4", last())
    }

    /** The groups beside the channels; News (a genre group) lists its channels, and OK watches one in it. */
    @Test
    fun a6BrowseAGroup() {
        open()
        tv.keys("DPAD_LEFT", "DPAD_UP", "DPAD_UP", "wait:500", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER", "wait:2000")
        assertEquals("cn7", last())
        assertEquals("\u0000genre:News", prefs().getString("group", null))
    }

    /**
     * Hold OK on a channel, Add to Favourites; watching a channel puts it in Recent; on Recent, Clear Recent empties
     * it. Both are kept in the account's store.
     */
    @Test
    fun a7FavouritesAndRecent() {
        open()
        tv.keys("hold:DPAD_CENTER", "DPAD_CENTER")
        assertEquals(setOf("kn1"), favs())
        tv.keys("DPAD_DOWN", "DPAD_CENTER", "wait:3000")
        assertEquals("hs2", prefs().getString("recent", null))
        // Browser on the channel, the groups, up to Recent (Favourites, Recent, Live Sports, 4 genres, All channels).
        tv.keys("DPAD_LEFT", "DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP", "wait:500", "DPAD_RIGHT")
        tv.keys("hold:DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN")
        val actions = tv.screen()
        tv.keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER")
        assertEquals(actions, "", prefs().getString("recent", null))
        assertEquals(setOf("kn1"), favs())
    }

    /** The TV guide from the channels (Right): the programmes, two hours on and back; OK on a channel's programme on now previews it, OK again watches. */
    @Test
    fun a8GuideTunes() {
        open()
        tv.keys("DPAD_RIGHT", "wait:2000")
        val guide = tv.screen()
        assertTrue(guide, guide.contains("Harbour Derby Live") || guide.contains("Sport Desk"))
        // Fast forward shows the next two hours (the ruler's half-hour marks all change), rewind comes back.
        val times = { Regex("""\b\d{1,2}:\d{2}\b""").findAll(tv.screen()).map { it.value }.toSet() }
        val now = times()
        tv.keys("MEDIA_FAST_FORWARD", "wait:1000")
        assertTrue(guide, (times() - now).size >= 3)
        tv.keys("MEDIA_REWIND", "wait:1000")
        // Back at now, every channel keeps the programmes the first window brought.
        assertTrue(tv.screen(), "No information" !in tv.screen())
        tv.keys("DPAD_DOWN", "DPAD_CENTER", "wait:2000")
        assertEquals("hs2", last())
        tv.keys("DPAD_CENTER", "wait:1000")
        val watching = tv.screen()
        assertTrue(watching, watching.contains("LIVE") && watching.contains("Harbour Sport"))
        // GUIDE again; Left past the first programme to the name, then the side menu (its groups): News, back to now, OK, OK.
        tv.keys("GUIDE", "wait:1000")
        for (i in 1..6) if (!tv.screen().contains("Favourites")) tv.press("DPAD_LEFT") else break
        tv.keys("DPAD_UP", "DPAD_UP", "DPAD_CENTER", "GUIDE", "DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:1000")
        assertEquals("\u0000genre:News", prefs().getString("group", null))
        assertTrue(last(), last() in setOf("kn1", "cn7"))
    }

    /** Hold OK, Details: the programme on now with its description; Favourite there keeps the channel. */
    @Test
    fun a9ActionsAndDetails() {
        open()
        tv.keys("hold:DPAD_CENTER")
        val actions = tv.screen()
        assertTrue(actions, actions.contains("Add to Favourites") && actions.contains("Details"))
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "wait:1000")
        val details = tv.screen()
        assertTrue(details, listOf("The day's headlines", "Markets, money", "Stories from every continent").any { it in details })
        tv.keys("DPAD_RIGHT", "DPAD_CENTER")
        assertEquals(setOf("kn1"), favs())
    }

    /**
     * Signs out as home's profile menu does and in with the stand-in's [code], then opens LIVE from home (the second
     * row's first tile: these accounts have no YouTube).
     */
    private fun openAs(code: String) {
        tv.start()
        if (!tv.screen().contains("Codes last 15 minutes.")) (tv.top as MainActivity).signOut()
        // Signed in with its code, home by the grid (as every walk from home).
        tv.home(code = code)
        live("DPAD_DOWN", "DPAD_CENTER")
    }

    /**
     * An account with no playlist linked (the stand-in's u1002, code LVTV7788): Live TV opens on the link screen,
     * a code and the address to enter it at; linking the stand-in's playlist that has no channels, the polling app
     * shows the empty screen.
     */
    @Test
    fun z1NotLinkedShowsTheCode() {
        openAs("LVTV7788")
        val link = tv.screen()
        val code = Regex("""^. ([BCDFGHJKLMNPQRSTVWXZ]{6})$""", RegexOption.MULTILINE).find(link)?.groupValues?.get(1)
        assertTrue(link, link.contains("https://api.tvbackend.example/iptv/link") && code != null)
        URL("http://api.tvbackend.example/iptv/link?code=$code&playlist=quiet").readText()
        tv.waitFor(2000) { tv.screen().contains("This playlist has no channels yet.") }
        assertTrue(tv.screen(), tv.screen().contains("This playlist has no channels yet."))
    }

    /** An account whose playlist the backend can't read (u1008, code FLTV2468): the failed screen, Retry and Settings. */
    @Test
    fun z2UnreadablePlaylistFails() {
        openAs("FLTV2468")
        tv.waitFor { tv.screen().contains("Couldn't load your channels.") }
        assertTrue(tv.screen(), tv.screen().contains("Couldn't load your channels."))
    }
}
