package au.melnerix.tv

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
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
import java.io.File

/** Play a Premium title (brand intro, a failed version), resume where it was left, seek, scrub and restart. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // in order: j7Resume resumes Night Freight from lists.tsv's 41:00, which j8SeekScrubRestart then moves
class OnDemandPlayTest {
    private val tv = TvHost()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    /** Frames only as the clock moves (see LiveTvMultiviewTest); the intro fetched again, as by a new process. */
    @Before fun frames() {
        ShadowChoreographer.setPaused(true)
        ServerAssets.warmed.clear()
    }

    @After fun leave() { tv.press("HOME") }

    /**
     * My List's The Lantern Keeper → Play: the brand intro covers the player (two players), then the title plays (a key
     * shows the controls): its first version (catalog.tsv: an MKV the stand-in can't serve) failed over to the second.
     */
    @Test
    fun j6PlayTitle() {
        tv.openPremium()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "More like this" in tv.screen() }
        assertTrue(ServerAssets.introIfCached(tv.top) != null)
        tv.keys("DPAD_CENTER")
        tv.waitFor(300) { players() == 2 }
        assertEquals(2, players())
        tv.waitFor { players() == 1 }
        tv.keys("wait:1000", "DPAD_UP")
        seen(shown(), "The Lantern Keeper", "Film  ·  2024")
        assertTrue(times().any { it in 1..60 } && "ERROR" !in tv.screen())
    }

    /**
     * Continue's Night Freight → Resume starts at 41:00 (lists.tsv); 30 s on and paused, its progress is saved: Premium
     * opened again resumes it there. A deep link (od_play_from_ms) starts it at 10:00.
     */
    @Test
    fun j7Resume() {
        resumeNightFreight()
        assertTrue(shown(), times().any { it in 2460..2480 })
        tv.keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "wait:1500", "DPAD_CENTER", "wait:1000")
        assertTrue(shown(), times().any { it in 2490..2520 })
        resumeNightFreight()
        assertTrue(shown(), times().any { it in 2490..2530 })
        tv.launch(Intent().setClassName(RuntimeEnvironment.getApplication(), "au.melnerix.tv.OnDemandActivity")
            .putExtra("od_open_tmdb_id", 910004).putExtra("od_open_media_type", "movie").putExtra("od_play", true)
            .putExtra("od_play_from_ms", 600_000L))
        tv.waitFor { players() == 1 }
        tv.keys("DPAD_UP")
        assertTrue(shown(), times().any { it in 600..620 })
    }

    /**
     * Night Freight resumed, its controls shown: Right scrubs 10 s on with the thumbnail strip (the sheet
     * of its position, 1000 s a sheet, fetched as the stand-in's /scrub manifest names it) and seeks; Up → Restart starts it over.
     */
    @Test
    fun j8SeekScrubRestart() {
        resumeNightFreight()
        val before = position()
        tv.keys("DPAD_RIGHT", "wait:200")
        assertTrue(File(tv.top.cacheDir, "scrub/movie-910004/manifest.json").isFile)
        val sheet = File(tv.top.cacheDir, "scrub/movie-910004/${before / 1000}.jpg")
        tv.waitFor(300) { sheet.isFile }
        assertTrue(sheet.isFile)
        tv.keys("wait:1500")
        assertTrue(shown(), position() in before + 10..before + 30)
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000")
        assertTrue(shown(), position() in 0..12)
    }

    /**
     * Night Freight paused, Back parks it under its page: the page is drawn (not the player's black) and takes
     * the keys (Right along its buttons, not a scrub of the player), and Resume brings the player back where it was.
     */
    @Test
    fun j9BackParksUnderPage() {
        resumeNightFreight()
        tv.keys("DPAD_CENTER", "wait:500")
        val before = position()
        tv.keys("BACK", "wait:1500")
        seen(shown(), "> Resume")
        val board = File("target/ondemand-parked.png").also { tv.png(it) }.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val black = (0 until 100).count { board.getPixel(it * board.width / 100, it * board.height / 100) == Color.BLACK }
        assertTrue("the player drawn over the page: $black of 100 black", black < 50)
        tv.keys("DPAD_RIGHT", "wait:1000", "DPAD_LEFT", "DPAD_CENTER")
        tv.waitFor { "> (Subtitle look)" in tv.screen() }
        assertTrue(shown(), position() in before..before + 1)
    }

    /** Premium → Continue's Night Freight → Resume, its controls shown (its position). */
    private fun resumeNightFreight() {
        tv.openPremium()
        // Continue Watching, newest first (an earlier test's title may lead it): along it to Night Freight's page.
        tv.keys("wait:1000", "DPAD_DOWN", "wait:500", "DPAD_CENTER")
        for (i in 1..3) {
            tv.waitFor { "Resume" in tv.screen() }
            if ("2022  ·  R  ·  1h 44m" in tv.screen()) break
            tv.keys("BACK", "wait:500", "DPAD_RIGHT", "wait:300", "DPAD_CENTER")
        }
        seen(tv.screen(), "2022  ·  R  ·  1h 44m", "Resume")
        tv.keys("DPAD_CENTER")
        tv.waitFor(300) { players() == 2 }
        tv.waitFor { players() == 1 }
        // After the intro the player starts without its controls: a key shows them (on Play).
        if ("(Subtitle look)" !in tv.screen()) tv.keys("DPAD_UP")
    }

    /** The players on screen (the intro's and the title's). */
    private fun players(): Int {
        fun count(v: View): Int = (if (v is PlayerView && v.isShown) 1 else 0) +
            (if (v is ViewGroup) (0 until v.childCount).sumOf { count(v.getChildAt(it)) } else 0)
        return count(tv.top.window.decorView)
    }

    /** The times on screen in seconds (the player's position and time left: lines like 41:05 or 1:02:03). */
    private fun times(): List<Int> = tv.screen().lines().map { it.drop(2) }.filter { it.matches(Regex("\\d+(:\\d\\d){1,2}")) }
        .map { it.split(":").fold(0) { a, p -> a * 60 + p.toInt() } }

    /** The player's position: the last but one time on screen (its time left the last). */
    private fun position() = times().let { it[it.size - 2] }

    private fun shown() = tv.screen().also { println("OnDemandPlayTest screen:\n$it") }

    private fun seen(screen: String, vararg words: String) = words.forEach { assertTrue("$it in\n$screen", it in screen) }
}
