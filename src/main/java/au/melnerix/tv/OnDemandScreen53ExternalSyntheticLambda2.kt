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
    private val pendingSource: MutableState<Any?>,
    private val noticeBusy: MutableIntState,
    private val recoveredFor: MutableState<Any?>,
    private val streamHead: MutableState<Any?>,
    private val resumeSec: MutableState<Any?>,
    private val retriedDub: MutableState<Any?>,
    private val backup: MutableState<Any?>,
    private val gate: OdMutationGate,
    private val genNow: OdGen,
    private val currentSource: MutableState<Any?>,
    private val trackState: MutableState<Any?>,
    private val playbackInfo: MutableState<Any?>,
    private val dubPlaying: MutableState<Any?>,
    private val introSkipText: MutableState<Any?>,
    private val sourceState: MutableState<Any?>,
    private val sessionState: MutableState<Any?>,
    private val inflight: Mutex,
    private val figCache: java.util.HashMap<Any?, Any?>,
    private val epCache: java.util.HashMap<Any?, Any?>,
    private val strips: MutableState<Any?>,
    private val timings: Array<Pair<Any?, Any?>>,
    private val lastEnded: MutableState<Any?>,
    private val dismissTokens: Array<Any?>,
    private val detail: Map<Any?, Any?>,
    private val tierCache: MutableState<Any?>,
    private val proTiers: MutableState<Any?>,
    private val probeAt: MutableState<Any?>,
    private val warningOverride: MutableState<Any?>,
    private val autoplayNext: MutableState<Any?>,
    private val speed: MutableState<Any?>,
    private val warmDismissed: MutableState<Any?>
) : Function0<Unit> {
  override fun invoke() {
    // Nothing happens when nextEpisode returns null, i.e. when the title has no next episode.
    val next = nextEpisode(playing)
    if (next == null) return
    // The next episode can be in a later season. The episode count passed on is
    // playing.episodeCount when the season stays the same. Otherwise it is the count of the
    // matching entry in playing.seasons, or null when seasons is null or holds no such season
    // number.
    val nextS = next.first
    val nextE = next.second
    // The trailing parameters of playStream keep their defaults.
    `OnDemandScreen$playStream`(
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
