package au.melnerix.tv

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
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
import java.io.File

/** Issue 21: play a Premium title (brand intro, a failed version), resume where it was left, seek, scrub and restart. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class OnDemandPlayTest {
    private val tv = TvHost()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    /** Frames only as the clock moves (see LiveTvMultiviewTest); the intro fetched by this test's app start, as by a new process's. */
    @Before fun frames() {
        ShadowChoreographer.setPaused(true)
        ServerAssets.warmed.clear()
    }

    @After fun leave() { tv.press("HOME") }

    /**
     * J6: My List's The Lantern Keeper → Play: the brand intro covers the player (two players), then the title plays (a key
     * shows the controls): its first version (catalog.tsv: an MKV the stand-in can't serve) failed over to the second.
     */
    @Test
    fun playTitle() {
        tv.openPremium()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "More like this" in tv.screen() }
        assertTrue(ServerAssets.introIfCached(tv.top) != null)
        tv.keys("DPAD_CENTER")
        tv.waitFor(300) { players() == 2 }
        assertEquals(2, players())
        tv.waitFor { players() == 1 }
        tv.keys("wait:1000", "DPAD_UP")
        seen(shown(), "The Lantern Keeper", "Film  ·  2024", "(Pause)")
        assertTrue(times().any { it in 1..60 } && "ERROR" !in tv.screen())
    }

    /**
     * J7: Continue's Night Freight → Resume starts at 41:00 (lists.tsv); 30 s on and paused, its progress is saved: Premium
     * opened again resumes it there. A deep link (od_play_from_ms) starts it at 10:00.
     */
    @Test
    fun resume() {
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
     * J8: Night Freight from 41:00: once the controls hide, Right scrubs 15 s on with the thumbnail strip (the sheet for
     * 41:xx, sheet 2, fetched as the stand-in's /scrub manifest names it) and seeks; Up → Up → Restart starts it over.
     */
    @Test
    fun seekScrubRestart() {
        resumeNightFreight()
        val before = times().first { it >= 2460 }
        tv.keys("wait:7000", "DPAD_RIGHT", "wait:200")
        assertTrue(File(tv.top.cacheDir, "scrub/movie-910004/manifest.json").isFile)
        tv.waitFor(300) { File(tv.top.cacheDir, "scrub/movie-910004/2.jpg").isFile }
        assertTrue(File(tv.top.cacheDir, "scrub/movie-910004/2.jpg").isFile)
        tv.keys("wait:1500", "DPAD_UP")
        assertTrue(shown(), times().any { it in before + 15..before + 45 })
        tv.keys("DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000")
        assertTrue(shown(), times().any { it in 0..12 })
    }

    /** Premium → Continue's Night Freight → Resume; after the intro, a key opens the controls (its position). */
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
        tv.keys("DPAD_UP")
        tv.waitFor { "Night Freight" in tv.screen() }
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

    private fun shown() = tv.screen().also { println("OnDemandPlayTest screen:\n$it") }

    private fun seen(screen: String, vararg words: String) = words.forEach { assertTrue("$it in\n$screen", it in screen) }
}
