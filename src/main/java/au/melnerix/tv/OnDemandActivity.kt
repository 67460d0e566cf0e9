/*
 * Hosts the on-demand screen, turning launch intent extras into an optional title to open, a
 * playback start point and a tab, and passing them to OnDemandScreen. Every key press stamps
 * UiIdle.lastKeyAt before dispatch. Leaving the activity releases idle pooled preview players.
 */
package au.melnerix.tv

import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.sync.withLock

class OnDemandActivity : ComponentActivity() {

    /**
     * Returns true only when normal dispatch, or one retry after OdFocus.refocus returns true,
     * consumes the key; the timestamp is written even for keys nobody handles.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        UiIdle.lastKeyAt = SystemClock.uptimeMillis()
        if (super.dispatchKeyEvent(event)) return true
        // An unhandled D-pad/OK key asks the screen to restore focus, then is dispatched once more.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (OdFocus.refocus?.invoke() == true && super.dispatchKeyEvent(event)) return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When guard returns true, setup stops here, so no content is set.
        if (guard(this)) return
        TileGuard.watch(this, "ondemand", "MELNERIX Premium")

        setContent {
            // Season and episode stay null unless positive, so the -1 default means none; the
            // start offset defaults to 0 ms.
            OnDemandScreen(
                onClose = { finish() },
                openTitle = intent.getIntExtra("od_open_tmdb_id", -1).takeIf { it > 0 }?.let {
                    // Built only for a positive od_open_tmdb_id; any media type but "tv" becomes
                    // "movie", and a missing title becomes empty.
                    OdItem(
                        it,
                        if (intent.getStringExtra("od_open_media_type") == "tv") "tv" else "movie",
                        intent.getStringExtra("od_open_title") ?: "",
                        null,
                        intent.getStringExtra("od_open_poster"),
                        null,
                        "",
                    )
                },
                openPlay = intent.getBooleanExtra("od_play", false),
                openPlaySeason  = intent.getIntExtra("od_play_season", -1).takeIf { it > 0 },
                openPlayEpisode = intent.getIntExtra("od_play_episode", -1).takeIf { it > 0 },
                openPlayFromMs  = intent.getLongExtra("od_play_from_ms", 0L),
                openTab = intent.getStringExtra("od_open_tab"),
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PreviewPlayerPool.releaseIdle()
    }
}

/**
 * The Premium top bar: Home, TV, Movies and Cinemas are the home screen with a filter (null, "tv",
 * "movie", "cinemas"); Vault and Search are screens of their own. `od_open_tab` names a tab by id.
 */
val OD_TABS: List<OdTab> = listOf(
    OdTab("home", "HOME", "home", null),
    OdTab("tv", "TV SHOWS", "home", "tv"),
    OdTab("movies", "MOVIES", "home", "movie"),
    OdTab("cinemas", "IN CINEMAS", "home", "cinemas"),
    OdTab("vault", "VAULT", "vault", null),
    OdTab("search", "SEARCH", "search", null),
)
val OD_HOME_TAB: OdTab = OD_TABS[0]

/** The profile menu left of the tabs: the settings, the Kids profile, and leaving Premium. */
val OD_PROFILE_ACTS: List<String> = listOf("Settings", "Kids", "Leave Premium")

/**
 * The trailer of a title (ResolvePreview), kept per type, id and quality in [trailerAnswers] so each title is asked
 * once; a title without one, or a failed lookup, is asked again next time (the map holds no nulls). Null: no trailer.
 */
internal suspend fun trailerFor(trailerAnswers: java.util.concurrent.ConcurrentHashMap<String, OdTrailer?>,
                                hq: Boolean, mediaType: String, tmdbId: Int): OdTrailer? {
    val key = "$mediaType:$tmdbId:$hq"
    trailerAnswers[key]?.let { return it }
    val found = runCatching { OnDemandClient.trailer(mediaType, tmdbId, hq) }.getOrNull() ?: return null
    trailerAnswers[key] = found
    return found
}

/**
 * The streams of a preview target's film (or its episode), found once per key under [lock] and kept in [sources];
 * null when the lookup fails.
 */
internal suspend fun previewSource(lock: kotlinx.coroutines.sync.Mutex, sources: HashMap<String, OdStreamSource>,
                                   context: android.content.Context, target: OdPreviewTarget): OdStreamSource? =
    lock.withLock {
        sources[target.key] ?: runCatching {
            val (season, episode) = target.playSeasonEpisode()
            val query = org.json.JSONObject().put("title", target.title).put("year", target.year ?: org.json.JSONObject.NULL)
            OnDemandClient.resolve(target.tmdbId, target.mediaType, season, episode, query, false)
        }.getOrNull()?.also { sources[target.key] = it }
    }

/**
 * The head of each candidate's title (its /meta: logo, type line, runtime), fetched ahead into [OdMetas]'s cache so
 * the title art over a preview or a page opened from the tile draws at once; a failed fetch is left for later.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun odFilmHeadFetch(candidates: List<OdPreviewTarget>, context: android.content.Context) {
    candidates.forEach { c ->
        if (OdMetas.cache[OdMetas.key(c.tmdbId, c.mediaType)] == null) runCatching { OdMetas.load(c.mediaType, c.tmdbId) }
    }
}

/** The start a preview of [target] stored in [previewStarts] (0 when none), read off the main thread. */
internal suspend fun loadOnDemandPreviewStart(target: OdPreviewTarget, previewStarts: android.content.SharedPreferences): Long =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { previewStarts.getLong(target.key, 0L) }

/** Quick start's version among [labels]: the lightest one (not HDR, the smallest, 2160p last, then the first); -1 when none. */
internal fun odQuickStartIndex(labels: List<String>): Int =
    labels.indices.filterNot { odIsHdr(labels[it]) }.minWithOrNull(
        compareBy<Int>({ odPreviewSourceIndexSizeGb(labels[it]) ?: Double.MAX_VALUE }, { odPreviewSourceIndexScore(labels[it]) == 3 }, { it }),
    ) ?: -1

/**
 * Primes the film behind a previewing tile: a muted player opens [url] on [handler]'s (main) thread until its first
 * frame is ready, marking [target]'s key 0 in [preloadLoading] ("film ready"), then is let go. False when the stream
 * fails or is not ready within 12 s.
 */
internal suspend fun kotlinx.coroutines.CoroutineScope.primePreview(
    context: android.content.Context, url: String, handler: android.os.Handler,
    preloadLoading: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int?>, target: OdPreviewTarget,
): Boolean {
    var player: androidx.media3.exoplayer.ExoPlayer? = null
    val ready = try {
        kotlinx.coroutines.withTimeoutOrNull(12_000L) {
            kotlinx.coroutines.suspendCancellableCoroutine<Boolean> { cont ->
                handler.post {
                    if (!cont.isActive) return@post
                    val app = context.applicationContext
                    val p = buildPlayer(app, mediaSourceFactory(app) { androidx.media3.datasource.DefaultHttpDataSource.Factory().createDataSource() }, preview = true)
                    player = p
                    p.volume = 0f
                    p.addListener(object : androidx.media3.common.Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            if (state == androidx.media3.common.Player.STATE_READY && cont.isActive) runCatching { cont.resumeWith(Result.success(true)) }
                        }
                        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                            if (cont.isActive) runCatching { cont.resumeWith(Result.success(false)) }
                        }
                    })
                    p.setMediaItem(androidx.media3.common.MediaItem.fromUri(url))
                    p.prepare()
                }
            }
        } ?: false
    } finally {
        handler.post { player?.release() }
    }
    if (ready) preloadLoading[target.key] = 0
    return ready
}

/**
 * Warms the film behind a trailer preview: finds its streams, then names it in [trailerFilm] and [filmHeads] (the
 * "film ready" chip) under the preview's key.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun previewLookup(lock: kotlinx.coroutines.sync.Mutex, sources: HashMap<String, OdStreamSource>,
                                   target: OdPreviewTarget, trailerFilm: java.util.concurrent.ConcurrentHashMap<String, OdIdentity>,
                                   userId: String, memberName: String,
                                   filmHeads: androidx.compose.runtime.snapshots.SnapshotStateMap<String, OdIdentity>,
                                   context: android.content.Context) {
    val info = previewSource(lock, sources, context, target) ?: return
    if (info.sources.isEmpty()) return
    val (season, episode) = target.playSeasonEpisode()
    val film = OdIdentity(target.tmdbId, target.mediaType, season, episode, info.title)
    trailerFilm[target.key] = film
    filmHeads[target.key] = film
}

/** Whether a source label names an HDR version (HDR, HDR10, Dolby Vision). */
internal fun odIsHdr(label: String): Boolean =
    Regex("""\b(HDR|HDR10\+?|DV|DOVI|DOLBY ?VISION)\b""").containsMatchIn(label.uppercase())

/** A preview's pick among a title's versions: 1080p first, then 720p, other sizes, then 2160p (lower is better). */
internal fun odPreviewSourceIndexScore(label: String): Int {
    val l = label.uppercase()
    return when {
        "1080" in l -> 0
        "720" in l -> 1
        "2160" in l || "4K" in l -> 3
        else -> 2
    }
}

/** The size a source label gives in GB ("12.4 GB", "800 MB"), null when it gives none. */
internal fun odPreviewSourceIndexSizeGb(label: String): Double? {
    val m = Regex("""(\d+(?:\.\d+)?)\s*(GB|MB)""").find(label.uppercase()) ?: return null
    val n = m.groupValues[1].toDouble()
    return if (m.groupValues[2] == "MB") n / 1024 else n
}

/** The order a preview tries a title's versions in: not HDR first, then by score, then the smaller. */
internal fun odPreviewOrder(labels: List<String>): List<Int> {
    val l = ArrayList(labels)
    return labels.indices.sortedWith(
        OdPreviewOrderComparator(0, l).then(OdPreviewSourceIndexComparator(OdPreviewOrderComparator(1, l), l)),
    )
}
