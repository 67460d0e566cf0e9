/*
 * Builds the callbacks and derived flags for OnDemandPlayerScreen from shared screen state. The
 * player can be left three ways: Back clears playing, opening details clears it, and exiting with
 * a position parks the title as a held watch entry through holdPlayer. The leavingPlayer and
 * holding flags are set before any exit coroutine launches and cleared inside it, so repeated taps
 * start only one exit. In every exit route exitCurtain is raised to 1 before playing or the held
 * entry changes, so the swap happens behind it.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.Pair

@Composable
internal fun DashboardLambda53(
    playingState: OdPlaying,
    noFinalSave: IntArray,
    scope: CoroutineScope,
    mutationGate: OdMutationGate,
    continueGen: OdGen,
    context: Context,
    premiumIntro: OdIntroState,
    previewSources: HashMap<String, OdStreamSource>,
    previewLookupLock: Mutex,
    playSources: HashMap<String, OdStreamSource>,
    previewHandoffRef: Array<Pair<String, Any>?>,
    detailKind: Array<Any?>,
    detailColMemory: MutableMap<Int, Int>,
    userId: String,
    exitCurtain: Animatable<Float, AnimationVector1D>,
    overlayAlpha: Animatable<Float, AnimationVector1D>,
    gen: Int,
    resolving: MutableState<Boolean>,
    resolveError: MutableState<String?>,
    followTarget: MutableState<Pair<String, Int>?>,
    playerReady: MutableState<Boolean>,
    followIsTrailer: MutableState<Boolean>,
    leavingPlayer: MutableState<Boolean>,
    detailItem: MutableState<OdDetail?>,
    held: MutableState<OdWatchEntry?>,
    playing: MutableState<OdPlaying?>,
    memberName: String,
    playerGen: MutableIntState,
    lettingGo: MutableState<Boolean>,
    overlayGone: MutableState<Boolean>,
    followLoaded: MutableState<Boolean>,
    continueEntries: MutableState<List<OdWatchEntry>>,
    resumePulse: MutableState<Boolean>,
    trailerHandover: MutableState<Boolean>,
    resolveJob: MutableState<Job?>,
    detailPos: MutableState<GridPos>,
    castOpen: MutableState<Boolean>,
    subtitlePanel: MutableState<Int?>,
    detailChromeHidden: MutableState<Boolean>,
    detailClipShowing: MutableState<Boolean>,
    selectedSeason: MutableState<Int>,
    detailLoading: MutableState<Boolean>,
    focusDetailRow: MutableState<Int>,
    holding: MutableState<Boolean>,
    pausedPage: MutableState<String?>,
    sheet: MutableState<OdSheet?>,
    personView: MutableState<OdPerson?>,
    navFocused: MutableState<Boolean>,
    backResumesHeld: MutableState<Boolean>,
) {
    // Parks the running title so its page can be shown; ignored while a hold
    // or an exit is already under way.
    fun holdPlayer(entry: OdWatchEntry, backToHeld: Boolean) {
        // Returns at once when no title is playing, since there is nothing to park.
        val current = playing.value ?: return
        if (held.value != null || holding.value || leavingPlayer.value) return
        // Records the page key as mediaType and tmdbId joined by a colon; mediaType M with tmdbId
        // 42 gives "M:42".
        pausedPage.value = "${current.mediaType}:${current.tmdbId}"
        holding.value = true
        // A pending resolve is cancelled and its flag cleared before the title is parked.
        if (resolving.value) {
            resolveJob.value?.cancel()
            resolving.value = false
        }
        // holding stays true until the curtain has fully risen and the page state is reset, so a
        // second call during the animation returns early.
        scope.launch {
            exitCurtain.animateTo(1f)
            held.value = entry
            detailKind[0] = current.mediaType
            sheet.value = null
            personView.value = null
            navFocused.value = false
            castOpen.value = false
            subtitlePanel.value = null
            resolveError.value = null
            detailChromeHidden.value = false
            detailClipShowing.value = false
            detailLoading.value = false
            backResumesHeld.value = backToHeld
            // The overlay is snapped invisible while the curtain still covers the screen, and only
            // then is the curtain lowered.
            overlayAlpha.snapTo(0f)
            holding.value = false
            exitCurtain.animateTo(0f)
        }
    }

    val isResolving = resolving.value
    val error = resolveError.value
    // The curtain stays up while the premium intro runs, or while a followed title is set but the
    // player has not reported ready.
    val curtainUp = premiumIntro.active || (followTarget.value != null && !playerReady.value)
    // Trailers get no "up next" entry.
    val upNext = followTarget.value?.takeIf { !followIsTrailer.value }
    // Null when there is no up-next target; otherwise it returns the target pair's first string.
    val onUpNext: (() -> String)? = upNext?.first?.let { title -> { title } }
    val leaving = leavingPlayer.value
    // Detail is passed only if it matches the playing title by both tmdbId and mediaType; an item
    // left over from another title yields null.
    val detail = detailItem.value?.takeIf { it.tmdbId == playingState.tmdbId && it.mediaType == playingState.mediaType }
    val resumable = held.value != null
    // During the premium intro the curtain is not animated and playing is cleared straight away
    // inside the coroutine.
    val onBack = {
        if (!leavingPlayer.value) {
            leavingPlayer.value = true
            scope.launch {
                if (!premiumIntro.active) exitCurtain.animateTo(1f)
                playing.value = null
                leavingPlayer.value = false
            }
        }
    }
    // Resets synchronously with no curtain: held is cleared so nothing is resumable, and playerGen
    // is incremented by one.
    val onEnded = {
        resolveJob.value?.cancel()
        resolving.value = false
        resolveError.value = null
        held.value = null
        playerReady.value = false
        overlayGone.value = false
        lettingGo.value = true
        playing.value = null
        playerGen.intValue += 1
    }
    val onDismissError = { resolveError.value = null }
    // followLoaded is set only when a follow target exists and the intro is not active.
    val onReady = {
        playerReady.value = true
        premiumIntro.contentReady = true
        if (followTarget.value != null && !premiumIntro.active) followLoaded.value = true
    }
    // Ignored while an exit is under way or the intro is active; focus returns to detail row 0.
    val onOpenDetail = {
        if (!leavingPlayer.value && !premiumIntro.active) {
            detailKind[0] = playingState.mediaType
            castOpen.value = false
            subtitlePanel.value = null
            detailChromeHidden.value = false
            detailClipShowing.value = false
            resolveError.value = null
            focusDetailRow.value = 0
            leavingPlayer.value = true
            scope.launch {
                exitCurtain.animateTo(1f)
                playing.value = null
                leavingPlayer.value = false
                // The curtain is snapped down at once after playing is cleared, not animated.
                exitCurtain.snapTo(0f)
            }
        }
    }
    // Stores the current gen in slot 0 of noFinalSave.
    val onNoFinalSave = { noFinalSave[0] = gen }
    // Next plays the following episode (OnDemandScreen53ExternalSyntheticLambda2); leaving with a
    // position parks the player on the title's page, where Back resumes it.
    val onNext = OnDemandScreen53ExternalSyntheticLambda2(
        playingState, context, userId, memberName, premiumIntro, scope, noFinalSave, held, playerGen, lettingGo,
        playing, playerReady, overlayGone, followLoaded, mutationGate, continueGen, continueEntries, resolving,
        resolveError, resumePulse, trailerHandover, resolveJob, detailItem, previewLookupLock, previewSources,
        playSources, followTarget, previewHandoffRef, followIsTrailer, detailKind, detailColMemory, detailPos, castOpen,
        subtitlePanel, detailChromeHidden, detailClipShowing, selectedSeason, detailLoading,
    )
    // Builds the entry from playingState plus the player's position and duration, stamped with the
    // current time, and passes true so Back resumes the held title.
    val onExit = { position: Long, duration: Long ->
        holdPlayer(
            OdWatchEntry(playingState.tmdbId, playingState.mediaType, playingState.season, playingState.episode,
                position, duration, playingState.source.title, playingState.posterPath, System.currentTimeMillis()),
            true,
        )
    }
    // An active premium intro forces both the leaving flag and the resumable flag to true.
    OnDemandPlayerScreen(
        playingState, isResolving, onBack, onNext, error, onDismissError,
        userId, curtainUp, onReady, { onUpNext?.invoke() }, leaving || premiumIntro.active, detail, onOpenDetail,
        onExit, resumable || premiumIntro.active, onNoFinalSave,
    )
}
