/*
 * Plays one video URL, taken from the launching intent, in ExoPlayer, or shows an error text when
 * the URL is absent. The player is built in onCreate, paused in onStop and released in onDestroy,
 * and the shared player field links these steps. PlaybackActivityListener receives the same
 * errorView that is used for the missing-URL case.
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PlaybackActivity : AppCompatActivity() {

    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When guard returns true, no layout or player is set up, so player stays null and the
        // null-safe calls in onStop and onDestroy do nothing.
        if (guard(this)) return
        // Keep the screen from dimming/locking mid-programme.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        TileGuard.watch(this, "liveEvents", "Live Events")
        setContentView(R.layout.activity_playback)

        val errorView = findViewById<TextView>(R.id.player_error)!!
        val url = intent.getStringExtra(EXTRA_URL)
        // Returning early leaves player null, so later lifecycle callbacks skip it.
        if (url == null) {
            errorView.text = "No video URL was provided."
            errorView.visibility = View.VISIBLE
            return
        }

        val exo = ExoPlayer.Builder(this).build()
        player = exo
        findViewById<PlayerView>(R.id.player_view)!!.player = exo
        exo.addListener(PlaybackActivityListener(errorView))
        exo.setMediaItem(MediaItem.fromUri(url))
        exo.prepare()
        exo.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        // Pause when the app is backgrounded (Home pressed, another app opened).
        player?.playWhenReady = false
    }

    override fun onDestroy() {
        player?.release()
        // Clearing the field after release stops any later null-safe call from reaching a released
        // player.
        player = null
        super.onDestroy()
    }

    companion object {
        /**
         * This is the intent extra key under which callers pass the video URL string.
         */
        const val EXTRA_URL = "extra_url"
    }
}
