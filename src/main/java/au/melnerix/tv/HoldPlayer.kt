package au.melnerix.tv

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Hold-to-go-to-show: the exit curtain rises over the player, the held entry is
 * remembered and the playing title's detail page is brought up behind the
 * curtain (its episode row focused when [toEpisodes] is set for a show). The
 * continue-watching row is then refreshed and the curtain falls again.
 */
internal suspend fun holdPlayer(
    exitCurtain: Animatable<Float, AnimationVector1D>,
    entry: OdWatchEntry,
    overlayAlpha: Animatable<Float, AnimationVector1D>,
    playing: OdPlaying, detailKind: Array<Any?>, toEpisodes: Boolean,
    held: MutableState<OdWatchEntry?>, sheet: MutableState<OdItem?>,
    personView: MutableState<OdPerson?>, navFocused: MutableState<Boolean>,
    detailItem: MutableState<OdDetail?>, castOpen: MutableState<Boolean>,
    subtitlePanel: MutableState<Int?>, resolveError: MutableState<String?>,
    detailChromeHidden: MutableState<Boolean>, selectedSeason: MutableState<Int>,
    detailPos: MutableState<GridPos>, detailColMemory: MutableMap<Int, Int>,
    scope: CoroutineScope, detailClipShowing: MutableState<Boolean>,
    detailLoading: MutableState<Boolean>, focusDetailRow: MutableState<OdFocusRow?>,
    backResumesHeld: MutableState<Boolean>, holding: MutableState<Boolean>,
    mutationGate: OdMutationGate, continueGen: OdGen, context: Context, userId: String,
    continueEntries: MutableState<List<OdWatchEntry>>, lettingGo: MutableState<String?>,
) {
    val season = playing.season
    val mediaType = playing.mediaType
    try {
        // Curtain up over the player.
        exitCurtain.animateTo(1f, tween(200))
        // Set only once the curtain is fully up, so the detail swap below happens out of sight.
        held.value = entry
        overlayAlpha.snapTo(1f)
        sheet.value = null
        personView.value = null
        navFocused.value = false
        // A null detail item counts as a mismatch, so a fresh detail page is opened; matching
        // needs both the id and the media type.
        val del = detailItem.value?.let { di ->
            di.tmdbId == playing.tmdbId && di.mediaType == mediaType
        } == true
        when {
            del -> {
                // Already on this title's detail: reset it with Play focused.
                castOpen.value = false
                subtitlePanel.value = null; resolveError.value = null
                detailChromeHidden.value = false
                // A null season leaves the current season selection unchanged.
                season?.let { selectedSeason.value = it }
                detailKind[0] = OdHeroButton.Play
                detailPos.value = GridPos(0, 0)
            }
            else -> openDetail(
                detailKind, detailColMemory, scope, detailItem, detailPos,
                castOpen, subtitlePanel, detailChromeHidden, detailClipShowing,
                selectedSeason, resolveError, detailLoading,
                OdItem(playing.tmdbId, playing.mediaType, playing.source.title, null,
                    playing.posterPath, null, ""),
                playing.season,
            )
        }
        // Focus the episode row of the show that was playing.
        if (toEpisodes && mediaType == "tv")
            // Only shows get episode focus; a film with toEpisodes set still sets backResumesHeld
            // below.
            focusDetailRow.value =
                OdFocusRow(OdDetailRow.Episodes::class, season, playing.episode)
        backResumesHeld.value = toEpisodes
    } finally {
        // Cleared even when the curtain animation or opening the detail throws.
        holding.value = false
    }
    // The refresh and curtain fall run only after the try block completes without throwing.
    refreshContinue(mutationGate, continueGen, context, userId,
        continueEntries, lettingGo)
    // Short pause before the curtain falls.
    delay(80)
    // Curtain down, revealing the detail page.
    exitCurtain.animateTo(0f, tween(durationMillis = 280,
        easing = FastOutSlowInEasing))
}
