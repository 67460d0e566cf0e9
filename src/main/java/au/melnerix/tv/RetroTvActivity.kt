package au.melnerix.tv

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@OptIn(UnstableApi::class)
@Composable
fun RetroTvScreen(channelId: String, player: ExoPlayer, preloader: DefaultPreloadManager) {
    // A channel's programme fetched ahead of time, with its media item handed to the preloader.
    class Ready(val now: RetroNow, val item: MediaItem, val got: Long)

    val scope = rememberCoroutineScope()
    val ready = remember { HashMap<String, Ready>() }
    val preloaded = remember { HashSet<MediaItem>() }
    // A plain holder, so changing the current item causes no recomposition.
    val playingItem = remember { arrayOfNulls<MediaItem>(1) }
    var tuneGen by remember { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf<RetroNow?>(null) }
    var noSignal by remember { mutableStateOf<String?>(null) }
    var paused by remember { mutableStateOf(false) }
    var behindMs by remember { mutableLongStateOf(0L) }
    var snow by remember { mutableStateOf(false) }
    var tuningCard by remember { mutableStateOf(false) }

    // Releases a preloaded item unless it is the one on screen.
    fun dropPreload(item: MediaItem) {
        // The item on screen is still being played from the preloader's source, so it is kept.
        if (playingItem[0] == item) return
        if (preloaded.remove(item)) preloader.remove(item)
    }

    // Tunes the player to [channelId]; gives up as soon as a newer tune ([gen]) has started.
    fun play(channelId: String, gen: Int) {
        scope.launch {
            var fails = 0
            while (isActive && gen == tuneGen) {
                try {
                    val r = ready.remove(channelId)
                    // A prefetched programme is only used if more than 15 s of it are left.
                    val fresh = r?.takeIf {
                        // Time left is duration minus (offset plus time since the fetch); e.g.
                        // 60000 ms long, offset 40000, fetched 10000 ms ago leaves 10000 ms, so it
                        // is fetched again.
                        it.now.durationMs - (SystemClock.elapsedRealtime() - it.got + it.now.offsetMs) > 15_000L
                    }
                    if (r != null && fresh == null) dropPreload(r.item)
                    val now = fresh?.now ?: RetroTvClient.now(channelId)
                    // A newer tune started during the fetch, so the prefetched item is released
                    // rather than left held by the preloader.
                    if (gen != tuneGen) {
                        if (fresh != null) dropPreload(fresh.item)
                        return@launch
                    }
                    val base = fresh?.got ?: SystemClock.elapsedRealtime()
                    playing = now
                    retroTitle = now.title.takeUnless { now.bump || it.isBlank() }
                    noSignal = null
                    paused = false
                    behindMs = 0L

                    val url = now.url
                    if (now.bump || url == null) {
                        // Nothing to stream: wait out the bump, then ask again.
                        player.stop()
                        snow = false
                        tuningCard = false
                        delay((now.durationMs - now.offsetMs).coerceAtLeast(500L) + 200)
                        continue
                    }

                    // Advances the offset by the time since the fetch; e.g. offset 30000 fetched
                    // 4000 ms ago starts at 34000.
                    var startMs = now.offsetMs + (SystemClock.elapsedRealtime() - base).coerceAtLeast(0L)
                    // Keeps the start inside the programme; a zero duration leaves it unclamped.
                    if (now.durationMs > 0L) startMs = startMs.coerceAtMost(now.durationMs - 1L)
                    if (now.durationMs > 0L && now.durationMs - startMs < 2500L) {
                        // Too close to the end: wait for the next programme instead.
                        if (fresh != null) dropPreload(fresh.item)
                        delay(now.durationMs - startMs + 300)
                        continue
                    }

                    val previous = playingItem[0]
                    val source = fresh?.let { preloader.getMediaSource(it.item) }
                    if (fresh != null && source != null) {
                        playingItem[0] = fresh.item
                        player.setMediaSource(source, startMs)
                    } else {
                        playingItem[0] = null
                        if (fresh != null) dropPreload(fresh.item)
                        player.setMediaItem(MediaItem.fromUri(url), startMs)
                    }
                    player.prepare()
                    player.play()
                    // Released only after the switch, because dropPreload never removes the item
                    // in playingItem.
                    if (previous != null) dropPreload(previous)
                    return@launch
                } catch (e: Exception) {
                    // Errors from a superseded tune are ignored so they cannot show a no-signal
                    // message.
                    if (gen != tuneGen) return@launch
                    fails++
                    if (fails >= 3) {
                        snow = false
                        tuningCard = false
                        noSignal = e.message ?: "Couldn't reach the station"
                    }
                    // Retries every 4 s for the first five failures, then every 15 s.
                    delay(if (fails < 6) 4000L else 15000L)
                }
            }
        }
    }

    // Raising tuneGen makes any loop still running for the previous channel stop.
    LaunchedEffect(channelId) { play(channelId, ++tuneGen) }
}
