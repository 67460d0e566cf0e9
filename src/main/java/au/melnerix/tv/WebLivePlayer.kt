package au.melnerix.tv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

/**
 * Plays one live stream in [playerView]. Stalls and errors re-prepare the same URL; after three
 * failures in a row the player is torn down and [onNeedNewStream] asks for another stream.
 */
internal class WebLivePlayer(
    private val context: WebPlayerActivity,
    private val playerView: PlayerView,
    private val userAgent: String,
    private val onNeedNewStream: (retryFirst: Boolean) -> Unit,
) {
    var player: ExoPlayer? = null
        private set
    private var streamUrl: String? = null
    private var isHls = false
    private var failures = 0
    private var played = false
    private val handler = Handler(Looper.getMainLooper())

    fun stop() {
        // Cancels any pending stall check and delayed reload so none runs after release.
        handler.removeCallbacksAndMessages(null)
        playerView.player = null
        player?.release()
        player = null
    }

    fun start(url: String, isHls: Boolean) {
        streamUrl = url
        this.isHls = isHls
        failures = 0
        // The player and its listener are built once and reused by later start calls; only the URL
        // is swapped.
        if (player == null) player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setUserAgent(userAgent)),
                ),
            )
            .build().apply {
            playerView.player = this
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Every state change cancels the stall check; only BUFFERING re-arms it, so 8
                    // s spent buffering counts as one failure.
                    handler.removeCallbacks(stallRunnable)
                    when (state) {
                        Player.STATE_BUFFERING -> handler.postDelayed(stallRunnable, 8_000)
                        // Playing for good resets the failover budget — only back-to-back failures rotate.
                        Player.STATE_READY -> {
                            failures = 0
                            played = true
                            // Only the first READY after load sets the anchor; later rebuffers
                            // keep it.
                            if (baseClockMs < 0L) {
                                baseClockMs = SystemClock.elapsedRealtime()
                                basePositionMs = currentPosition
                            }
                        }
                        Player.STATE_ENDED -> reconnect("ended")
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        // Seek back to the live edge instead of rebuilding the source.
                        seekToDefaultPosition()
                        prepare()
                    } else reconnect("${error.errorCodeName}: ${error.message}")
                }
            })
        }
        load(player!!)
    }

    /**
     * Wall clock and stream position taken the first time the current stream reaches
     * STATE_READY; [load] clears the clock so the next stream takes a new anchor.
     */
    private var baseClockMs = -1L
    private var basePositionMs = 0L

    /** HLS streams get a live configuration that keeps playback a few seconds behind the live edge. */
    private fun load(player: ExoPlayer) {
        val url = streamUrl ?: return
        baseClockMs = -1
        player.setMediaItem(
            MediaItem.Builder().setUri(url)
                .setMimeType(if (isHls) MimeTypes.APPLICATION_M3U8 else null)
                .apply {
                    if (isHls) setLiveConfiguration(
                        MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(3_000)
                            .setMaxPlaybackSpeed(1.1f)
                            .build(),
                    )
                }
                .build(),
        )
        player.prepare()
        player.playWhenReady = true
    }

    private val stallRunnable = Runnable { reconnect("stalled") }

    /** Re-prepare the same URL (transient upstream blip); after 3 in a row, rotate to another stream. */
    private fun reconnect(reason: String) {
        // After stop() the player is null, so late callbacks do nothing.
        val p = player ?: return
        handler.removeCallbacks(stallRunnable)
        failures++
        Log.w("WebLivePlayer", "Live stream $reason (try $failures)")
        // Failures 1 to 3 retry the same URL after 500, 1000 and 1500 ms; the fourth in a row
        // rotates.
        if (failures > 3) {
            stop()
            // retryFirst is true once any stream in this player has reached READY.
            onNeedNewStream(played)
        } else {
            p.stop()
            // Skips the reload if the player was stopped or replaced during the delay.
            handler.postDelayed({ if (player == p) load(p) }, failures * 500L)
        }
    }
}
