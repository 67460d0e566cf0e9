package au.melnerix.tv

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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/** The player's subtitles and audio panel, subtitle timing and the subtitle look kept per user. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class OnDemandSubtitlesTest {
    private val tv = TvHost()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    @Before fun frames() = ShadowChoreographer.setPaused(true)

    @After fun leave() { tv.press("HOME") }

    /**
     * My List's The Lantern Keeper playing: Other… lists its SRT subtitles (subtitles.tsv) and audio; English picked shows
     * the timing rows, Later twice shifts the file by +0.5 s; the Look chip's Large and Black box are saved for the account.
     */
    @Test
    fun subtitlesTimingLook() {
        tv.openPremium()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "More like this" in tv.screen() }
        tv.keys("DPAD_CENTER")
        tv.waitFor(300) { players() == 2 }
        tv.waitFor { players() == 1 }
        // Controls, down to the chips, the last (Look) and back one: Other…
        tv.keys("wait:1000", "DPAD_UP", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_LEFT", "DPAD_CENTER")
        tv.waitFor { "Audio & Subtitles" in tv.screen() && "English" in tv.screen() }
        seen(tv.screen(), "Off", "English · Online", "English · Mono", "For downloaded subtitles only - pick one above.")
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { "Show subtitles later" in tv.screen() }
        // Up from the panel's end (sleep timer, next version) to Later, twice.
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_UP", "DPAD_UP", "DPAD_CENTER", "DPAD_CENTER")
        seen(tv.screen(), "Reset timing")
        assertEquals(500L, OdSubtitleOffsets.get(910001))
        val shifted = File(tv.top.cacheDir, "od_sub_shift")
        // A file each subtitle (English, Portuguese), in no set order.
        val srt = { shifted.listFiles().orEmpty().filter { "_500.srt" in it.name }.joinToString("\n") { it.readText() } }
        tv.waitFor { "The lamp must not go out." in srt() }
        assertTrue(srt(), "00:00:00,500 --> 00:00:03,500\nThe lamp must not go out." in srt())
        // Back to the chips, right to Look: Large (third size), then Black box (second style).
        tv.keys("BACK", "DPAD_RIGHT", "DPAD_CENTER")
        tv.waitFor { "SIZE" in tv.screen() }
        seen(tv.screen(), "SIZE")
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertEquals(OdSubtitleLook(OdSubSize.Large, OdSubBackground.BlackBox), OdFocus.loadLook(tv.top, "u1001"))
        assertEquals(OdSubtitleLook(OdSubSize.Medium, OdSubBackground.Shadow), OdFocus.loadLook(tv.top, "u1002"))
    }

    private fun players(): Int {
        fun count(v: View): Int = (if (v is PlayerView && v.isShown) 1 else 0) +
            (if (v is ViewGroup) (0 until v.childCount).sumOf { count(v.getChildAt(it)) } else 0)
        return count(tv.top.window.decorView)
    }

    private fun seen(screen: String, vararg words: String) = words.forEach { assertTrue("$it in\n$screen", it in screen) }
}
