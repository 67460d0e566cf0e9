/*
 * Reports player failures to the user by logging the error code name and revealing the given
 * TextView with that name and the error message.
 */
package au.melnerix.tv

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException

class PlaybackActivityListener(private val view: TextView) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        val code = error.errorCodeName
        Log.e("PlaybackActivity", "Playback failed: $code")
        view.text = "Couldn't play this video.\n$code: ${error.message}"
        // This listener never hides the view again.
        view.visibility = View.VISIBLE
    }
}
