package au.melnerix.tv

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.runtime.snapshots.Snapshot
import au.melnerix.stub.StubServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Getting the YouTube app from home's YouTube tile (the release the GitHub releases API names, from the
 * stand-in, downloaded with progress and checked before the installer) and voice search in Premium and Live TV
 * (the system speech popup's activity result fills the search).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class YouTubeTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    @After fun leave() = tv.press("HOME")

    /** The speech popup the app asked for answers [heard], as the system's recogniser does. */
    private fun speak(heard: String) {
        val asked = shadowOf(tv.top).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        shadowOf(tv.top).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(heard)))
        tv.press("wait:3000")
    }

    /**
     * OK on the YouTube tile (TizenTube not installed) fetches the latest release's APK with the progress dialog;
     * the stand-in's APK is not signed by the YouTube app's key, so the check refuses it and the file is gone.
     */
    @Test
    fun youTubeTileGetsTheAppAndChecksIt() {
        tv.home()
        val main = tv.top as MainActivity
        // The progress the dialog shows, as the download (on its own thread) writes it.
        val shown = CopyOnWriteArrayList<DownloadProgress>()
        val watch = Snapshot.registerGlobalWriteObserver { if (it === main.youTubeDownload) main.youTubeDownload.value?.let(shown::add) }
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Couldn't get YouTube") == true }
        watch.dispose()
        assertEquals("Couldn't get YouTube: The download didn't check out as the real YouTube app, so it wasn't installed",
            ShadowToast.getTextOfLatestToast())
        // The newest release's APK (stubs/data/releases.tsv: 4 MB), counted up to its whole length.
        assertTrue(shown.any { it.done == 4194304L && it.total == 4194304L } && shown.any { it.done in 1 until 4194304L })
        assertNull(main.youTubeDownload.value)
        assertTrue(!File(main.cacheDir, "tizentube.apk").exists())
    }

    /** The Search key in Premium opens its search with the speech popup; what is heard becomes the query. */
    @Test
    fun voiceSearchInPremium() {
        tv.home()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        tv.waitFor { tv.top is OnDemandActivity }
        tv.keys("wait:5000", "SEARCH")
        speak("paper boats")
        assertTrue(tv.screen(), tv.screen().contains("paper boats"))
    }

    /** Live TV's rail, Search, Up to the keyboard's Voice search key, OK; what is heard fills the search (upper case). */
    @Test
    fun voiceSearchInLiveTv() {
        tv.home()
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000")
        tv.waitFor { tv.top is IptvActivity }
        tv.keys("wait:3000", "DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER", "wait:1000", "DPAD_UP", "DPAD_CENTER")
        speak("coast")
        assertTrue(tv.screen(), tv.screen().contains("COAST") && tv.screen().contains("Coast News"))
    }
}
