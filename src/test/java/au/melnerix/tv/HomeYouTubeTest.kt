package au.melnerix.tv

import au.melnerix.stub.StubServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The Showcase rows home's YouTube row, the YouTube sign-in and the YouTube gate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class HomeYouTubeTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()
    private val main get() = tv.top as MainActivity

    @After fun leave() = tv.press("HOME")

    /** The YouTube row put first under the Showcase (as Settings' "YouTube row" 1st does), or [rows] put back. */
    private fun rows(rows: (List<String>) -> List<String>) {
        main.advancedFor(main.sessionState.value!!).run { updateHome(home.copy(channelRows = rows(home.channelRows)), false) }
        tv.press("wait:2000")
    }

    /** The answer given on a phone at the link the TV shows (the stand-in's /youtube/link/{key}/allow or /deny). */
    private fun answer(link: String, how: String) = (URL("$link/$how").openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }

    /**
     * The YouTube row lists the most viewed videos (stubs/data/youtube.tsv); OK on the first opens its watch
     * link in the installed TizenTube. Right past the 7 videos to "Sign in to YouTube", OK: the code and link; allowed at the link,
     * the row becomes the followed channels' newest; its "Sign out of YouTube" card signs out again.
     */
    @Test
    fun rowAndSignIn() {
        tv.install("io.gh.sampledev.tizentube.cobalt", "TizenTube")
        tv.home(grid = false)
        rows { listOf("youtube") + it }
        try {
            tv.keys("DPAD_DOWN")
            tv.waitFor { "Popular on YouTube" in tv.screen() }
            val video = tv.okStarts()
            assertEquals("https://www.youtube.com/watch?v=Zf1Ky7uBm4S io.gh.sampledev.tizentube.cobalt", "${video?.dataString} ${video?.`package`}")
            tv.keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:2000")
            val start = main.youtubeSignIn.value as YtSignIn
            assertTrue(tv.screen(), "and enter the code ${start.code}" in tv.screen())
            assertEquals(200, answer(start.url, "allow"))
            tv.waitFor { "From your subscriptions" in tv.screen() }
            assertEquals("Signed in to YouTube", ShadowToast.getTextOfLatestToast())
            tv.keys("HOME", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
            tv.waitFor { "Popular on YouTube" in tv.screen() }
            assertEquals("Signed out of YouTube", ShadowToast.getTextOfLatestToast())
        } finally {
            rows { it - "youtube" }
        }
    }

    /**
     * The YouTube gate: an account without YouTube (the stand-in's u1140, code YTGT2345) has "Sign in to YouTube" in the
     * row; OK shows the gate's link, and refused there, the gate keeps YouTube shut. Signed out after, for u1001.
     */
    @Test
    fun gateRefusesAnAccountWithoutYouTube() = try {
        tv.start()
        if ("Codes last 15 minutes." !in tv.screen()) main.signOut()
        repeat(3) { if ("Codes last 15 minutes." in tv.screen()) tv.keys("text:YTGT2345", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN",
            "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000") }
        tv.waitFor { main.tileAccessState.value["youtube"] == false }
        tv.press("wait:1000")
        if (main.tourStep.value != null) tv.keys("BACK")
        rows { listOf("youtube") + it }
        tv.keys("DPAD_DOWN", "DPAD_CENTER", "wait:2000")
        val link = (main.youtubeSignIn.value as SignInStatus).url
        assertTrue(tv.screen(), link in tv.screen())
        assertEquals(200, answer(link, "deny"))
        tv.press("wait:7000")
        assertTrue(tv.screen(), link in tv.screen() && main.tileAccessState.value["youtube"] == false && main.youTubeDownload.value == null)
    } finally {
        tv.press("HOME")
        (tv.top as? MainActivity)?.signOut()
    }
}
