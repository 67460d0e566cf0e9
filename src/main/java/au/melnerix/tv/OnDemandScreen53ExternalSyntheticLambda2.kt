/*
 * Captures the on-demand screen's state holders, caches, mutex and coroutine scope at
 * construction. On invoke it passes all of them unchanged to playStream, for the episode that
 * nextEpisode picks after the one in playing. The new stream therefore shares the current screen's
 * mutable state, caches and lock. Title-level data (tmdbId, mediaType, poster) is copied from the
 * current OdPlaying; only the season, episode and episode count change.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Plays the next episode of the title being played, if it has one. */
class OnDemandScreen53ExternalSyntheticLambda2(
    private val playing: OdPlaying,
    private val context: Context,
    private val titleText: String,
    private val subtitleText: String,
    private val introState: OdIntroState,
    private val scope: CoroutineScope,
    private val qualities: IntArray,
    private val pendingSource: MutableState<OdWatchEntry?>,
    private val noticeBusy: MutableIntState,
    private val recoveredFor: MutableState<Boolean>,
    private val streamHead: MutableState<OdPlaying?>,
    private val resumeSec: MutableState<Boolean>,
    private val retriedDub: MutableState<Boolean>,
    private val backup: MutableState<Boolean>,
    private val gate: OdMutationGate,
    private val genNow: OdGen,
    private val currentSource: MutableState<List<OdWatchEntry>>,
    private val trackState: MutableState<Boolean>,
    private val playbackInfo: MutableState<String?>,
    private val dubPlaying: MutableState<Boolean>,
    private val introSkipText: MutableState<Boolean>,
    private val sourceState: MutableState<kotlinx.coroutines.Job?>,
    private val sessionState: MutableState<OdDetail?>,
    private val inflight: Mutex,
    private val figCache: java.util.HashMap<String, OdStreamSource>,
    private val epCache: java.util.HashMap<String, OdStreamSource>,
    private val strips: MutableState<Pair<String, Int>?>,
    private val timings: Array<Pair<String, Any>?>,
    private val lastEnded: MutableState<Boolean>,
    private val dismissTokens: Array<Any?>,
    private val detail: MutableMap<Int, Int>,
    private val tierCache: MutableState<GridPos>,
    private val proTiers: MutableState<Boolean>,
    private val probeAt: MutableState<Int?>,
    private val warningOverride: MutableState<Boolean>,
    private val autoplayNext: MutableState<Boolean>,
    private val speed: MutableState<Int>,
    private val warmDismissed: MutableState<Boolean>
) : Function0<Unit> {
  // Takes no arguments: every input was fixed at construction, and the fields of the captured
  // playing instance are read at call time.
  override fun invoke() {
    val next = nextEpisode(playing)
    // A null result means there is no later episode, so the call returns without starting
    // anything.
    if (next == null) return
    // first is the season and second the episode; both are handed to playStream in that order,
    // after the media type.
    val nextS = next.first
    // Episode count for the call below: within the same season it reuses playing.episodeCount.
    // Otherwise it is looked up in playing.seasons. For example, playing S1 with next (2, 1) takes
    // the count of the season numbered 2, or null if seasons is null or has no such entry.
    val nextE = next.second
    // The trailing parameters of playStream keep their defaults.
    playStream(
      context,
      titleText,
      subtitleText,
      introState,
      scope,
      qualities,
      pendingSource,
      noticeBusy,
      recoveredFor,
      streamHead,
      resumeSec,
      retriedDub,
      backup,
      gate,
      genNow,
      currentSource,
      trackState,
      playbackInfo,
      dubPlaying,
      introSkipText,
      sourceState,
      sessionState,
      inflight,
      figCache,
      epCache,
      strips,
      timings,
      lastEnded,
      dismissTokens,
      detail,
      tierCache,
      proTiers,
      probeAt,
      warningOverride,
      autoplayNext,
      speed,
      warmDismissed,
      playing.tmdbId,
      playing.mediaType,
      nextS,
      nextE,
      if (playing.season == nextS) playing.episodeCount else playing.seasons?.firstOrNull { it.seasonNumber == nextS }?.episodeCount,
      playing.posterPath,
    )
  }
}
