package au.melnerix.tv

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import au.melnerix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Direct playback, adding a site, opening a site tile. The links are the stand-in's streams
 * (IptvHost: /iptv/live/{name}.ts plays, /iptv/gone/{name}.ts is gone).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SitesTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()


    /** A direct link that is broken opens PlaybackActivity with the error text shown. */
    @Test
    fun brokenLinkShowsError() {
        tv.home()
        tv.top.startActivity(Intent(tv.top, PlaybackActivity::class.java)
            .putExtra(PlaybackActivity.EXTRA_URL, "https://api.tvbackend.example/iptv/gone/cam.ts"))
        tv.host()
        assertTrue(tv.top.javaClass.simpleName, tv.top is PlaybackActivity)
        val error = tv.top.requireViewById<TextView>(R.id.player_error)
        for (i in 1..15) if (error.visibility != View.VISIBLE) tv.settle(1000) else break
        assertEquals(View.VISIBLE, error.visibility)
        assertTrue(error.text.toString(), error.text.startsWith("Couldn't play this video.\nERROR_CODE_IO_BAD_HTTP_STATUS"))
        // Its thread would otherwise keep the test JVM from ending (the activity is left as it is, for the next test).
        tv.top.requireViewById<PlayerView>(R.id.player_view).player?.release()
    }

    /**
     * Enter on a blank URL saves nothing and the screen stays; Enter on a typed URL saves it and closes, as
     * does the keyboard's Done.
     */
    @Test
    fun blankRefusedEnterAndDoneSave() {
        tv.start("AddSiteActivity")
        val screen = tv.top
        val before = load(screen)
        tv.keys("text:  ", "ENTER")
        assertTrue(!screen.isFinishing && before == load(screen))
        tv.keys("text:https://media.example/show.mp4", "ENTER")
        assertTrue(screen.isFinishing)
        assertEquals("https://media.example/show.mp4", load(screen).first().url)
        tv.start("AddSiteActivity")
        tv.keys("text:https://media.example/news.m3u8")
        tv.top.requireViewById<EditText>(R.id.url_input).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(tv.top.isFinishing)
        assertEquals(before.size + 2, load(tv.top).size)
        assertEquals("https://media.example/news.m3u8", load(tv.top).first().url)
    }

    /** Direct playback from a tile: OK on the Kids Corner site tile, whose URL is a video, plays it in PlaybackActivity. */
    @Test
    fun videoSiteTilePlays() {
        tv.home()
        tv.keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        for (i in 1..10) if (tv.top !is PlaybackActivity) tv.settle(1000) else break
        assertTrue(tv.top.javaClass.simpleName, tv.top is PlaybackActivity)
        val player = tv.top.requireViewById<PlayerView>(R.id.player_view).player!!
        for (i in 1..30) if (!(player.isPlaying && player.currentPosition >= 2000)) tv.settle(1000) else break
        assertTrue("${player.playerError}", player.isPlaying && player.currentPosition >= 2000)
        player.release()
    }
}
