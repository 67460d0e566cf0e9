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
 * Live TV in the new look: reached from home's LIVE tile, the stand-in's playlist
 * (stubs/data/iptv.tsv, IptvHost). Named in order: the link test runs last, as it changes the account's playlist on the
 * stand-in, which lives as long as this class's JVM.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LiveTvTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /** HOME leaves Live TV, whose players would otherwise play on into the next test of this JVM. */
    @After fun leave() = tv.press("HOME")

    /** Home, then the LIVE tile (second row, middle). */
    private fun open() {
        tv.openLive()
        assertEquals("IptvActivity", tv.top.javaClass.simpleName)
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("melnerix_iptv_u1001", Context.MODE_PRIVATE)

    /** The channel Live TV keeps to come back to (IptvPrefs "last"), for the stand-in's account u1001. */
    private fun last() = prefs().getString("last", null)

    /** The last channel proved playing (IptvModel.recordPlayed). */
    private fun played() = prefs().getString("recall_cur", null)

    /** The first visit loads the playlist and shows the channel browser on All channels, numbers and names. */
    @Test
    fun a1OpenShowsTheChannels() {
        open()
        val screen = tv.screen()
        assertTrue(screen, screen.contains("1  Kestrel News") && screen.contains("7  Coast News"))
    }

    /**
     * OK on a channel watches it (banner, playing); a channel whose URL has gone plays from its alternate; one with
     * no working URL ends on the error card, and OK tries it again.
     */
    @Test
    fun a3WatchAChannel() {
        open()
        tv.keys("DPAD_DOWN", "DPAD_CENTER", "wait:3000")
        val banner = tv.screen()
        assertTrue(banner, banner.contains("Harbour Sport") && banner.contains("LIVE"))
        assertEquals("hs2", played())
        tv.keys("3", "wait:9000")
        assertEquals("kk3", played())
        // A plain TS channel plays on (the stand-in decoder) rather than reconnecting.
        tv.keys("4", "wait:9000")
        assertEquals("mv4", played())
        assertTrue(!tv.screen().contains("Reconnecting"))
        tv.keys("5", "wait:15000")
        assertTrue(tv.screen().contains("This channel isn't playing."))
        tv.keys("DPAD_CENTER", "wait:1000")
        val again = tv.screen()
        assertTrue(again, !again.contains("This channel isn't playing.") && again.contains("West Sport"))
    }

    /** CH+ and CH- zap through All channels (wrapping); LAST CH goes back to the channel played before. */
    @Test
    fun a4ZapAndRecall() {
        open()
        tv.keys("DPAD_DOWN", "DPAD_CENTER", "wait:3000", "CHANNEL_UP", "wait:3000")
        assertEquals("kn1", last())
        tv.keys("CHANNEL_UP", "wait:3000")
        assertEquals("cn7", last())
        tv.keys("LAST_CHANNEL", "wait:1000")
        assertEquals("kn1", last())
    }

    /** Digits tune by number after the pause; an unknown number says so. */
    @Test
    fun a5TuneByNumber() {
        open()
        tv.keys("4", "wait:2500")
        assertEquals("mv4", last())
        tv.keys("9", "wait:2000")
        assertTrue(tv.screen().contains("No channel 9"))
    }

    /**
     * Settings (the tool rail), Change playlist shows a code and the address to enter it at; once a phone links
     * another playlist there (the stand-in's page), the TV sees it by polling and reloads into its channels.
     */
    @Test
    fun b2LinkAnotherPlaylist() {
        open()
        tv.keys("DPAD_LEFT", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER", "wait:3000")
        val link = tv.screen()
        val code = Regex("""^. ([BCDFGHJKLMNPQRSTVWXZ]{6})$""", RegexOption.MULTILINE).find(link)?.groupValues?.get(1)
        assertTrue(link, link.contains("https://api.tvbackend.example/iptv/link") && code != null)
        val page = URL("http://api.tvbackend.example/iptv/link?code=$code&playlist=spare").readText()
        assertTrue(page, page.contains("Linked Spare Line"))
        tv.keys("wait:8000", "2", "wait:2500")
        assertEquals("sp2", last())
    }
}
