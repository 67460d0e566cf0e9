package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** MELNERIX Premium from its home tile, the shelves from the stand-in's catalogue, tabs and genre categories. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class OnDemandTest {
    private val tv = TvHost()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    @After fun leave() { tv.press("HOME") }

    /** From home, Down twice and OK on the MELNERIX Premium tile (third row, first). */
    private fun premium() {
        tv.openPremium()
        assertEquals("OnDemandActivity", tv.top.javaClass.simpleName)
    }

    /** Premium's window alone: home's window, stopped behind it, can be read too (its Showcase tile can show Night Freight). */
    private fun premiumScreen() = tv.screen().substringAfterLast("apps, settings, profile")

    private fun seen(screen: String, vararg words: String) = words.forEach { assertTrue(it, it in screen) }

    /** Billboard, Continue Watching and My List (the stand-in's lists.tsv), Categories and shelves from /api/ondemand/home; Down x4 Right rests on Trending now's second tile, Down on the next shelf. */
    @Test
    fun homeShelvesAndDpad() {
        premium()
        seen(tv.screen(), "TRENDING TODAY", "Night Freight", "Continue Watching", "My List", "HOME", "TV SHOWS", "VAULT")
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT")
        val trending = tv.screen().lines().dropWhile { !it.endsWith("Trending now") }
        assertEquals(trending.joinToString("\n"), "(Laugh Track)", trending[1].drop(2))
        tv.keys("DPAD_DOWN")
        val next = tv.screen()
        seen(next, "New on Premium", "TV shows")
        assertFalse(next, "Trending now" in next)
    }

    /**
     * Resting on Continue Watching's Night Freight plays the film from its saved start (lists.tsv: 41 min),
     * its position kept as the tile's stored start;
     * on My List's first tile, not in Continue, its trailer (/api/ondemand/trailer) over the poster.
     */
    @Test
    fun hoverPreviewPlaysTrailer() {
        premium()
        tv.keys("DPAD_DOWN")
        tv.waitFor(2000) { "Played copy" in PreviewDiagnostics.last }
        assertTrue(PreviewDiagnostics.last, PreviewDiagnostics.last.startsWith("Night Freight: Played copy 1 of 1"))
        assertTrue("${PreviewNowPlaying.url}", "movie-910004.wav" in "${PreviewNowPlaying.url}" &&
            PreviewNowPlaying.player!!.currentPosition >= 2_460_000L)
        // Its position as it plays is kept as the tile's stored start (PremiumBrowse's positionNow, read by ResolvePreview).
        val starts = tv.top.getSharedPreferences("od_preview_starts", 0)
        tv.waitFor(2000) { starts.getLong("home:movie:910004", 0L) >= 2_460_000L }
        assertTrue("${starts.all}", starts.getLong("home:movie:910004", 0L) >= 2_460_000L)
        // The trailer is held two seconds from its lookup (ResolvePreview), by the wall clock.
        tv.keys("DPAD_DOWN")
        tv.waitFor(2000) { "-trailer" in "${PreviewNowPlaying.url}" }
        val title = tv.screen().lines().dropWhile { !it.endsWith("My List") }[1].drop(2).trim('(', ')')
        assertTrue(PreviewDiagnostics.last, PreviewDiagnostics.last.startsWith("$title: Played copy 1 of 1"))
    }

    /** OK on the Animation category opens its shelves; then the TV SHOWS tab keeps only series; Back, Back is home again. */
    @Test
    fun genreCategoryAndTvTab() {
        premium()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000")
        val genre = premiumScreen()
        seen(genre, "Popular in Animation", "Paper Boats")
        assertFalse(genre, "Night Freight" in genre)
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000")
        val shows = premiumScreen()
        seen(shows, "Series", "Harbour Lights")
        assertFalse(shows, "Night Freight" in shows || "Popular in Animation" in shows)
        // Back on the page goes to the top bar, Back there returns to the home tab.
        tv.keys("BACK", "BACK", "wait:3000")
        seen(tv.screen(), "Night Freight", "Continue Watching")
    }
}
