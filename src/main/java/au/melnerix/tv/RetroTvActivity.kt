/*
 * Plays "as-live" channels full screen. The activity keeps the screen on and shows a composable
 * that holds the tuning state, and each channel change starts retroPlay with a new generation
 * number. retroPlay takes the channel's current programme, either a prefetched entry from ready if
 * enough of it is left or a fresh RetroTvClient lookup, and starts the player at the programme's
 * offset plus the time since that lookup. Preloaded items are tracked in preloaded and released
 * through dropPreload, which skips the item in playingItem.
 */
package au.melnerix.tv

import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The Retro TV tile's screen: the guide and the "as-live" channels, full screen. */
class RetroTvActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When guard returns true, onCreate stops here, as for the other screens behind the sign-in.
        if (guard(this)) return
        // The flag is on the window, so the screen stays on only while this activity is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        TileGuard.watch(this, "retrotv", "Retro TV")
        setContent { RetroTvScreen(onBack = { finish() }) }
    }
}

@OptIn(UnstableApi::class)
@Composable
fun RetroTvScreen(channelId: String, player: ExoPlayer, preloader: DefaultPreloadManager) {
    val scope = rememberCoroutineScope()
    // A channel's programme fetched ahead of time, with its media item handed to the preloader.
    val ready = remember { HashMap<String, RetroTvScreenReady>() }
    val preloaded = remember { HashSet<MediaItem>() }
    // A one-slot array, not Compose state, so retroPlay and dropPreload can both read and change
    // the item on screen without causing recomposition.
    val playingItem = remember { arrayOfNulls<MediaItem>(1) }
    // Each tune increments this, and a tuning loop quits once its own gen no longer matches it.
    val tuneGen = remember { mutableIntStateOf(0) }
    val playing = remember { mutableStateOf<RetroNow?>(null) }
    val noSignal = remember { mutableStateOf<String?>(null) }
    val paused = remember { mutableStateOf(false) }
    val behindMs = remember { mutableLongStateOf(0L) }
    val snow = remember { mutableStateOf(false) }
    val tuningCard = remember { mutableStateOf(false) }

    // retroPlay runs on the remembered scope, not the effect's, so a channel change does not
    // cancel the older job. The pre-increment is what makes that job stop at its next gen check.
    LaunchedEffect(channelId) {
        retroPlay(channelId, ++tuneGen.intValue, scope, tuneGen, ready, preloaded, playingItem, player, preloader,
            playing, noSignal, paused, behindMs, snow, tuningCard)
    }
}

// Releases a preloaded item unless it is the one on screen.
internal fun dropPreload(preloaded: HashSet<MediaItem>, playingItem: Array<MediaItem?>, preloader: DefaultPreloadManager, item: MediaItem) {
    if (playingItem[0] == item) return
    if (preloaded.remove(item)) preloader.remove(item)
}

// Tunes the player to [channelId]; gives up as soon as a newer tune ([gen]) has started.
@OptIn(UnstableApi::class)
internal fun retroPlay(
    channelId: String, gen: Int, scope: CoroutineScope, tuneGen: MutableIntState,
    ready: HashMap<String, RetroTvScreenReady>, preloaded: HashSet<MediaItem>, playingItem: Array<MediaItem?>,
    player: ExoPlayer, preloader: DefaultPreloadManager, playing: MutableState<RetroNow?>,
    noSignal: MutableState<String?>, paused: MutableState<Boolean>, behindMs: MutableLongState,
    snow: MutableState<Boolean>, tuningCard: MutableState<Boolean>,
): Job =
    scope.launch {
        var fails = 0
        while (isActive && gen == tuneGen.intValue) {
            try {
                // Removing the entry means each prefetched programme is used at most once.
                val r = ready.remove(channelId)
                // A prefetched programme is only used if more than 15 s of it are left.
                val fresh = r?.takeIf {
                    // Example: durationMs 600000, offsetMs 590000, fetched 3000 ms ago gives
                    // 600000 - 593000 = 7000 ms left, so the entry is not used and its item is
                    // released.
                    it.now.durationMs - (SystemClock.elapsedRealtime() - it.got + it.now.offsetMs) > 15_000L
                }
                if (r != null && fresh == null) dropPreload(preloaded, playingItem, preloader, r.item)
                val now = fresh?.now ?: RetroTvClient.now(channelId)
                if (gen != tuneGen.intValue) {
                    if (fresh != null) dropPreload(preloaded, playingItem, preloader, fresh.item)
                    return@launch
                }
                // Elapsed time is measured from when the programme was fetched, the moment its
                // offsetMs held.
                val base = fresh?.got ?: SystemClock.elapsedRealtime()
                playing.value = now
                retroTitle = now.title.takeUnless { now.bump || it.isBlank() }
                noSignal.value = null
                paused.value = false
                behindMs.longValue = 0L

                val url = now.url
                if (now.bump || url == null) {
                    // Nothing to stream: wait out the bump, then ask again.
                    player.stop()
                    snow.value = false
                    tuningCard.value = false
                    // Example: durationMs 10000, offsetMs 9800 leaves 200, which is raised to 500,
                    // plus 200 gives a 700 ms wait.
                    delay((now.durationMs - now.offsetMs).coerceAtLeast(500L) + 200)
                    continue
                }

                // Example: offsetMs 60000, fetched 2000 ms ago gives a start at 62000.
                var startMs = now.offsetMs + (SystemClock.elapsedRealtime() - base).coerceAtLeast(0L)
                if (now.durationMs > 0L) startMs = startMs.coerceAtMost(now.durationMs - 1L)
                // Example: durationMs 600000 and startMs 598000 leave 2000 ms, under 2500, so the
                // loop waits 2300 ms and asks again.
                if (now.durationMs > 0L && now.durationMs - startMs < 2500L) {
                    // Too close to the end: wait for the next programme instead.
                    if (fresh != null) dropPreload(preloaded, playingItem, preloader, fresh.item)
                    delay(now.durationMs - startMs + 300)
                    continue
                }

                val previous = playingItem[0]
                // If the preloader has no source for the item, playback falls back to the plain
                // URL.
                val source = fresh?.let { preloader.getMediaSource(it.item) }
                if (fresh != null && source != null) {
                    playingItem[0] = fresh.item
                    player.setMediaSource(source, startMs)
                } else {
                    // The slot is cleared first so that dropPreload is not blocked from releasing
                    // the fresh item.
                    playingItem[0] = null
                    if (fresh != null) dropPreload(preloaded, playingItem, preloader, fresh.item)
                    player.setMediaItem(MediaItem.fromUri(url), startMs)
                }
                player.prepare()
                player.play()
                // The old item is released only after the new source is set. If it is the new
                // item, dropPreload leaves it alone.
                if (previous != null) dropPreload(preloaded, playingItem, preloader, previous)
                return@launch
            } catch (e: Exception) {
                // Errors from a superseded tune are ignored.
                if (gen != tuneGen.intValue) return@launch
                fails++
                if (fails >= 3) {
                    snow.value = false
                    tuningCard.value = false
                    noSignal.value = e.message ?: "Couldn't reach the station"
                }
                // Failures 1 to 5 wait 4 s and later ones wait 15 s. The count never resets, since
                // a success ends the loop.
                delay(if (fails < 6) 4000L else 15000L)
            }
        }
    }
