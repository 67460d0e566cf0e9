package au.melnerix.tv

import androidx.media3.common.Player
import kotlinx.coroutines.delay

/**
 * While open, fades the music out whenever the [player] is playing with volume above zero and
 * plays it otherwise, checking every 500 ms. Closing fades it out.
 */
suspend fun duckMusic(music: OdMysteryMusic, player: Player?, open: Boolean) {
    // Removing callbacks first leaves at most one pending fader post.
    if (!open) { music.wanted = false; music.main.removeCallbacks(music.fader); music.main.post(music.fader); return }
    while (true) {
        // Read once, so the null check and volume test apply to the same player.
        val p = player
        val mysterySong = p?.isPlaying == true && p.volume > 0f
        if (mysterySong) { music.wanted = false; music.main.removeCallbacks(music.fader); music.main.post(music.fader) }
        else music.play()
        delay(500L)
    }
}
