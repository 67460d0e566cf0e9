package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * Clip→full handoff on the detail page. After 10s of clip playback with nothing else open
 * (no sheet, subtitle panel, person view, resolve or playback), the full item takes over
 * from the clip's current position. The takeover is sticky per item via detailTakenOver,
 * so it happens at most once for the same item. Items whose key is a trailer key are skipped.
 */
suspend fun onDemandDetailSync(
    trailerKeys: Set<String>,
    detailResume: OdWatchEntry?,
    detailItem: MutableState<OdDetail?>,
    detailClipShowing: MutableState<Boolean>,
    sheet: MutableState<OdSheet?>,
    subtitlePanel: MutableState<Int?>,
    personView: MutableState<OdPerson?>,
    resolving: MutableState<Boolean>,
    playing: MutableState<OdPlaying?>,
    detailTakenOver: MutableState<Pair<String, Int>?>,
    context: Context,
    userId: String,
    memberName: String,
    premiumIntro: OdIntroState,
    scope: CoroutineScope,
    noFinalSave: IntArray,
    held: MutableState<OdWatchEntry?>,
    playerGen: MutableIntState,
    lettingGo: MutableState<Boolean>,
    playerReady: MutableState<Boolean>,
    overlayGone: MutableState<Boolean>,
    followLoaded: MutableState<Boolean>,
    mutationGate: OdMutationGate,
    continueGen: OdGen,
    continueEntries: MutableState<List<OdWatchEntry>>,
    resolveError: MutableState<String?>,
    resumePulse: MutableState<Boolean>,
    trailerHandover: MutableState<Boolean>,
    resolveJob: MutableState<Job?>,
    previewLookupLock: Mutex,
    previewSources: HashMap<String, OdStreamSource>,
    playSources: HashMap<String, OdStreamSource>,
    followTarget: MutableState<Pair<String, Int>?>,
    previewHandoffRef: Array<Pair<String, Any>?>,
    followIsTrailer: MutableState<Boolean>,
    detailKind: Array<Any?>,
    detailColMemory: MutableMap<Int, Int>,
    detailPos: MutableState<GridPos>,
    castOpen: MutableState<Boolean>,
    detailChromeHidden: MutableState<Boolean>,
    selectedSeason: MutableState<Int>,
    detailLoading: MutableState<Boolean>,
) {
    // Only while the clip is showing on an open detail with nothing else on screen,
    // and only if this item hasn't been taken over already.
    val d = detailItem.value
    if (!detailClipShowing.value || sheet.value != null || subtitlePanel.value != null
        || personView.value != null || resolving.value || playing.value != null || d == null
        || detailTakenOver.value == (d.mediaType to d.tmdbId)
    ) return
    // The guard state is read once before this wait, and only the trailer key and player key are
    // checked after it. Cancelling the calling coroutine during the wait stops the handoff.
    delay(10_000)
    val tmdbId = d.tmdbId
    // For example, a movie with tmdbId 42 gives "detail:movie:42". The same key must match the
    // player's key and is passed on as the lookup reason.
    val clipKey = "detail:${d.mediaType}:$tmdbId"
    if (clipKey in trailerKeys) return
    // Resume entry wins; TV shows otherwise start at S1E1.
    val live = detailResume
    val season = live?.season ?: if (d.mediaType == "tv") 1 else null
    // With no resume entry, a tv item gets episode 1 and a movie gets null.
    val episode = live?.episode ?: if (d.mediaType == "tv") 1 else null
    // This is null when seasons is null or no season matches, which includes movies, whose season
    // is null.
    val episodeCount = d.seasons?.let { seasons -> seasons.firstOrNull { it.seasonNumber == season }?.episodeCount }
    val handoffPoster = d.posterPath
    // Position read straight off the running clip, only while the shared player still plays it.
    val seedHandoff = PreviewNowPlaying.player?.takeIf { clipKey == PreviewNowPlaying.key }?.currentPosition
    // A null position means the player is gone or has moved to another key; nothing is marked
    // taken over then, so a later run can still try.
    if (seedHandoff == null) return
    // Sticky from here on: this item is not taken over again.
    detailTakenOver.value = d.mediaType to d.tmdbId
    // Full playback starts from the clip's position, so the picture continues instead of
    // restarting.
    playStream(
        context, userId, memberName, premiumIntro, scope, noFinalSave, held,
        playerGen, lettingGo, playing, playerReady, overlayGone, followLoaded,
        mutationGate, continueGen, continueEntries,
        resolving, resolveError, resumePulse, trailerHandover, resolveJob,
        detailItem, previewLookupLock, previewSources, playSources, followTarget, previewHandoffRef, followIsTrailer, detailKind, detailColMemory, detailPos, castOpen, subtitlePanel, detailChromeHidden,
        detailClipShowing, selectedSeason, detailLoading,
        tmdbId, d.mediaType, season, episode, episodeCount, handoffPoster,
        resumeMs = seedHandoff, fresh = false,
    )
}
