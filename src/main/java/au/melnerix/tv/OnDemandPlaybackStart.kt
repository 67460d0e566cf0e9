package au.melnerix.tv

import android.content.Context
import android.os.SystemClock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaSource

import au.melnerix.tv.tv2.Tv2PlayerSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Starts playback of [streamUrl]: resets the per-source state, orders the online
 * subtitles for the active source, binds the media (adopting a prefetched source
 * when one is pending) and then runs the 500 ms position loop with the stall
 * watchdog, the upgrade check, the hang guard and the periodic progress save.
 */
internal suspend fun CoroutineScope.startOnDemandPlayback(
    streamUrl: String,
    stopping: BooleanArray,
    adoptPending: BooleanArray,
    adoptPreloaded: Array<Pair<BaseMediaSource, Long>?>,
    player: ExoPlayer,
    guard: OdPlaybackGuard,
    carryPositionMs: Array<Long?>,
    playing: OdPlaying,
    loadingToken: Array<Any?>,
    appliedSubOffset: LongArray,
    pendingReselect: Array<OdTextTrack?>,
    loadedSubs: Array<List<OdOnlineSubtitle>?>,
    sources: List<OdDirectSource>,
    upgradeCheck: Array<Pair<Int, Long>?>,
    errorMessage: MutableState<String?>,
    buffering: MutableState<Boolean>,
    subDefaultApplied: MutableState<Boolean>,
    watchedMs: MutableState<Long>,
    episodeEnded: MutableState<Boolean>,
    sourceFailed: MutableState<Boolean>,
    subLoading: MutableState<Boolean>,
    introActiveNow: MutableState<Boolean>,
    sleepState: MutableState<OdSleepState>,
    sleepCard: MutableState<Boolean>,
    stillCard: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    playingNow: MutableState<Boolean>,
    settings: Tv2PlayerSettings,
    keepSubtitle: Array<Any?>,
    textTracks: MutableState<List<OdTextTrack>>,
    fakeTracksGen: MutableIntState,
    preferredAudioLanguage: MutableState<String?>,
    infoNow: MutableState<OdNowPlaying?>,
    currentPlaying: MutableState<OdPlaying?>,
    preferredSubLanguage: MutableState<String?>,
    reportedTracks: MutableState<List<OdPlayerControl.OdTrack>>,
    positionMs: MutableState<Long>,
    durationMs: MutableState<Long>,
    firstFrame: MutableState<Boolean>,
    sourceIndex: MutableState<Int>,
    subOffsetMs: MutableState<Long>,
    onlineSubsMissing: MutableState<Boolean>,
    autoTried: MutableState<Int>,
    context: Context,
    userId: String
) {
    if (streamUrl.isEmpty()) return
    // adoptPending is consumed here, so only the first call treats its source as already bound.
    val isFirstSource = adoptPending[0]
    adoptPending[0] = false
    // A waiting prefetched source counts as preloaded, like the first source.
    val preloadedForThisUrl =
        if (adoptPreloaded[0] != null) true else isFirstSource
    var loopWatchdogMs = 0L // ms spent buffering without playing
    var tick = 0
    errorMessage.value = null
    // The first source may already be playing, so buffering mirrors the player. Otherwise it is
    // assumed only when nothing was preloaded.
    buffering.value =
        if (isFirstSource)
            (player as ExoPlayer).playbackState ==
                Player.STATE_BUFFERING else !preloadedForThisUrl
    firstFrame.value = preloadedForThisUrl
    // Re-arm the hang guard for the new source.
    guard.started = false
    guard.recoveries = 0
    guard.healthySinceMs = 0L
    guard.stalledSinceMs = 0L
    subDefaultApplied.value = false
    val carry = carryPositionMs[0]
    // Preloaded sources keep their position and duration so the display does not drop to zero.
    if (!preloadedForThisUrl) {
        positionMs.value = 0L; durationMs.value = 0L
    }
    // Resetting watched time restores the stricter 20 s stall limit for the new source.
    watchedMs.value = 0L
    episodeEnded.value = false
    sourceFailed.value = false
    // Clear any audio override left from the previous source and reapply the
    // preferred audio language.
    run {
        val exo = player
        (exo as ExoPlayer)
        val cur = exo.trackSelectionParameters
        exo.trackSelectionParameters = cur.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setPreferredAudioLanguage(preferredAudioLanguage.value).build()
    }

    // Online subtitles matching the active source come first, prefixed with ✓.
    val offset = OdSubtitleOffsets.get(playing.tmdbId)
    val onlineAll = playing.source.subtitles
    val curIdx = sourceIndex.value
    val matched = ArrayList<OdOnlineSubtitle>()
    val others = ArrayList<OdOnlineSubtitle>()
    for (s in onlineAll) {
        if (curIdx in s.streamMatch) {
            // Labels already prefixed are kept as-is, so a repeat call never yields "✓ ✓ ".
            matched.add(if (s.label.startsWith("✓")) s else s.copy(label = "✓ " + s.label))
        } else others.add(s)
    }
    val onlineSubs = matched + others
    // Arm the loading gate before the media item changes.
    val loadToken = Any(); loadingToken[0] = loadToken
    subLoading.value = true
    // A zero baseline means the stored offset has not been applied to the new item yet.
    appliedSubOffset[0] = 0L // fresh offset baseline for the new item
    subOffsetMs.value = offset
    pendingReselect[0] = null // nothing deferred yet
    // Take a prefetched source once.
    val adoptThis = adoptPreloaded[0]
    // Clearing the slot ensures a prefetched source is bound at most once.
    adoptPreloaded[0] = null
    if (isFirstSource) {
        // The first source was adopted from the pipeline; no media needs to be set.
        loadedSubs[0] = emptyList(); onlineSubsMissing.value = onlineSubs.isNotEmpty()
        // Re-enable text tracks: track selection parameters persist across items.
        run {
            val exo = player
            (exo as ExoPlayer)
            val cur = exo.trackSelectionParameters
            exo.trackSelectionParameters = cur.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build()
        }
        // Unmute and turn off repeat for the adopted source.
        (player as ExoPlayer).volume = 1f
        (player as ExoPlayer).repeatMode = Player.REPEAT_MODE_OFF
    } else {
        loadedSubs[0] = onlineSubs
        onlineSubsMissing.value = false
        // Start the new item with text overrides cleared and text tracks disabled.
        run {
            val exo = player
            (exo as ExoPlayer)
            val cur = exo.trackSelectionParameters
            exo.trackSelectionParameters = cur.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        }
        // Bind the prefetched source at its position, or build a fresh media item
        // that resumes at the carried or saved position.
        if (adoptThis != null) {
                val (src, reachable) = adoptThis
                (player as ExoPlayer)
                (player as ExoPlayer).setMediaSources(
                    listOf<MediaSource>(src),
                    /* startIndex = */ 0,
                    /* startPositionMs = */ reachable
                )
        } else {
                // A carried position wins over the saved resume point. A resume of 0 or less falls
                // back to the player's default start.
                val back = carry ?: playing.resumeMs.takeIf { it > 0L }
                (player as Player).setMediaItem(
                    OdFocus.odMediaItem(streamUrl, onlineSubs),
                    back ?: C.TIME_UNSET
                )
        }
        (player as ExoPlayer).prepare()
        // Don't autoplay under the intro, the sleep card, the still-watching card
        // or while stopping.
        (player as ExoPlayer).playWhenReady = !(introActiveNow.value ||
            sleepState.value.fired ||
            (sleepCard.value || stillCard.value) ||
            stopping[0])
    }
    // Clear our own loading token only, never a newer load's.
    if (loadingToken[0] === loadToken) {
        loadingToken[0] = null
        subLoading.value = false
    }

    // Position loop, every 500 ms.
    while (isActive) {
        val exo = player as ExoPlayer
        // Before the duration is known the player reports a negative value, so both readings are
        // clamped to 0.
        positionMs.value = exo.currentPosition.coerceAtLeast(0)
        durationMs.value = exo.duration.coerceAtLeast(0)
        playingNow.value = (player as Player).isPlaying
        // Watched time counts real playback only.
        if ((player as Player).isPlaying) watchedMs.value += 500
        // Stall watchdog: buffering without playing for too long marks the source
        // as failed.
        if (exo.playbackState == Player.STATE_BUFFERING &&
                !(player as Player).isPlaying) {
            loopWatchdogMs += 500
        } else loopWatchdogMs = 0
        // 20 s limit before 30 s of watching, 45 s after.
        val loopLimitMs = if (watchedMs.value < 30_000L) 20_000L else 45_000L
        if (loopWatchdogMs >= loopLimitMs && errorMessage.value == null &&
                !sourceFailed.value && autoTried.value < sources.size - 1) {
            // The flag is raised once per source and reset only when the next source starts.
            sourceFailed.value = true
            loopWatchdogMs = 0
        }
        // Pending upgrade check: once the duration is known, switch to the target
        // source if the loaded duration differs from the expected one by more than
        // 3 s, carrying the position and the selected subtitle.
        run {
            val snap = upgradeCheck[0]
            if (snap != null) {
                val (targetIdx, targetDurMs) = snap
                if (durationMs.value > 0L) {
                    // The check is consumed once a duration is known, whether or not a switch
                    // follows.
                    upgradeCheck[0] = null
                    val durDelta = kotlin.math.abs(durationMs.value - targetDurMs)
                    // A 3 s tolerance absorbs small container differences. Expected 2,640,000 ms
                    // against a loaded 2,700,000 ms gives 60,000 ms, so it switches.
                    if (durDelta > 3_000L) {
                            // Capture the live position before the source swap.
                            captureCarry(player, carryPositionMs)
                            // Slot 0 flags that the subtitle should be kept; slot 1 holds the
                            // selected track, or null when none is selected.
                            keepSubtitle[0] = true
                        keepSubtitle[1] = textTracks.value.firstOrNull { it.selected }
                        sourceIndex.value = targetIdx
                    }
                }
            }
        }
        // ── Hang guard ──
        // ExoPlayer never fires onError when a stream stops delivering data, so we
        // watch for "wants to play but stays buffering" and recover. Runs every 500ms.
        val nowMs = SystemClock.elapsedRealtime()
        val g = guard
        if ((g.player as Player).isPlaying) {
            g.started = true
            g.lastPlayingPositionMs = (g.player as ExoPlayer).currentPosition
            g.stalledSinceMs = 0L
            // A healthy playing window of 60 s forgets past recoveries.
            if (g.healthySinceMs == 0L) {
                g.healthySinceMs = nowMs
            } else if (nowMs - g.healthySinceMs > 60_000L) {
                g.recoveries = 0
            }
        } else {
            g.healthySinceMs = 0L
            // A source that never played is left to the stall watchdog above rather than restarted
            // here.
            if (!g.started) {
                // Haven't begun playback yet; don't start the stall clock.
                g.stalledSinceMs = 0L
            } else if ((g.player as ExoPlayer).playWhenReady &&
                (g.player as ExoPlayer).playbackState == Player.STATE_BUFFERING) {
                if (g.stalledSinceMs == 0L) {
                    g.stalledSinceMs = nowMs
                } else if (nowMs - g.stalledSinceMs > 45_000L) {
                    val healthy = (g.player as ExoPlayer)
                    // At most 5 restarts per healthy window. After that the stall is only
                    // observed.
                    if (g.recoveries < 5) {
                        // The position is read before stop() so the restart resumes where playback
                        // hung.
                        val pos = healthy.currentPosition
                        healthy.stop()
                        g.restartAt(pos)
                    }
                }
            } else {
                // Paused or non-buffering states restart the stall clock from zero.
                g.stalledSinceMs = 0L
            }
        }
        // Save progress every 60 ticks (30 s) once the duration is known.
        if (++tick % 60 == 0 && durationMs.value > 0L) {
            val entry = progressEntry(
                currentPlaying, positionMs.value, durationMs.value
            )
            // Each write carries a fresh, increasing number from seq.
            OdProgressSaver.write(context, userId, entry, OdProgressSaver.seq.incrementAndGet())
        }
        delay(500)
    }
}
