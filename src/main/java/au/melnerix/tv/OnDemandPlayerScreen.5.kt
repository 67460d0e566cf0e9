package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * With SupervisorJob, one failed save does not cancel the scope or later saves.
 */
internal val odSaveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

internal fun progressEntry(
    state: State<OdPlaying>,
    l: Long,
    l1: Long
): OdWatchEntry =
    OdWatchEntry(
        tmdbId = state.value.tmdbId, mediaType = state.value.mediaType, season = state.value.season,
        episode = state.value.episode, position = l, duration = l1, title = state.value.source.title,
        posterPath = state.value.posterPath, updatedAt = System.currentTimeMillis(),
    )

internal fun playerPlay(player: ExoPlayer) {
    player.play()
}

internal fun playerPosition(player: ExoPlayer): Long = player.currentPosition.coerceAtLeast(0L)

internal fun playNextNow(
    function: () -> Unit,
    state: MutableState<Boolean>,
    player: ExoPlayer,
    context: Context,
    state1: State<OdPlaying>,
    s: String
) {
    // The flag is set before saving and advancing, so a repeated trigger runs the save and the
    // callback only once; nothing here resets it.
    if (state.value) return
    state.value = true
    saveNow(player, context, state1, s)
    function()
}

internal fun saveNow(
    player: ExoPlayer,
    context: Context,
    state: State<OdPlaying>,
    s: String
) {
    val duration = player.duration.coerceAtLeast(0L)
    // Unknown or zero duration (an unset duration is negative and clamps to 0) skips the save
    // entirely.
    if (duration <= 0L) return
    val position = player.currentPosition.coerceAtLeast(0L)
    val entry = progressEntry(state, position, duration)
    val applicationContext = context.applicationContext
    // The sequence number is taken here, on the calling thread, so it follows call order even
    // though the IO saves may finish in any order.
    val incrementAndGet = OdProgressSaver.seq.incrementAndGet()
    odSaveScope.launch {
        OdProgressSaver.saveWatch(applicationContext, s, entry, incrementAndGet)
    }
}

internal fun hold(
    z: Boolean,
    player: ExoPlayer,
    function: (OdWatchEntry, Boolean) -> Unit,
    state: State<OdPlaying>,
    state1: MutableState<Long>,
    state2: MutableState<OdMode>,
    z1: Boolean
) {
    if (!z) return
    player.playWhenReady = false
    // Without a known player duration, the duration stored in state1 is used instead.
    val duration = player.duration.takeIf { it > 0 }
    val maxOf = duration ?: lambda101(state1)
    state2.value = OdMode.Clean
    function(progressEntry(state, playerPosition(player), maxOf), z1)
}

// Subtitle offset moves in 250 ms steps and stays within ±10 minutes.
internal fun stepSubOffset(
    playing: OdPlaying,
    state: MutableState<Long>,
    i: Int
) {
    // Example: 599900 plus one step gives 600150, which is capped to 600000; negative steps move
    // earlier.
    val coerceIn = (state.value + i * 250L).coerceIn(-600000L, 600000L)
    state.value = coerceIn
    OdSubtitleOffsets.set(playing.tmdbId, coerceIn)
}

internal fun focusPanel(
    positions: ArrayList<Int>,
    rows: List<OdPanelRow>,
    focusIndex: MutableState<Int>,
    focusRow: MutableState<OdPanelRow?>,
    index: Int
) {
    val size = positions.size
    // With no positions the index is 0 and the row becomes null.
    focusIndex.value = index.coerceIn(0, if (size == 0) 0 else size - 1)
    focusRow.value = rows.getOrNull(positions.getOrNull(focusIndex.value) ?: -1)
}

internal fun closePanel(
    panelTarget: MutableState<Long?>,
    currentMode: MutableState<OdMode>,
    nextMode: MutableState<OdMode>,
    zone: MutableState<OdZone>
) {
    // A set panel target is cleared first, so the mode changes only on the next close.
    if (panelTarget.value != null) {
        panelTarget.value = null
        return
    }
    nextMode.value = lambda83(currentMode)
    if (lambda83(currentMode) == OdMode.Controls) zone.value = OdZone.Chips
}

// Remembers the current position so playback can resume there after a reload.
internal fun captureCarry(
    player: ExoPlayer,
    ls: Array<Long?>
) {
    // While no duration is known, the carry slot keeps its previous value.
    if (player.duration == C.TIME_UNSET) return
    ls[0] = player.currentPosition.coerceAtLeast(0L)
}

internal fun tryNextSource(
    list: List<*>,
    player: ExoPlayer,
    ls: Array<Long?>,
    state: MutableState<Any?>,
    state1: MutableState<Int>
) {
    // With one source or none there is nothing to rotate to.
    if (list.size <= 1) return
    captureCarry(player, ls)
    state.value = null
    // Wraps around, for example index 2 of 3 sources becomes 0.
    state1.value = (state1.value + 1) % list.size
}

internal fun fireSleep(
    sleepState: MutableState<OdSleepState>,
    panelOpen: MutableState<Boolean>,
    mode: MutableState<OdMode>,
    player: ExoPlayer,
    context: Context,
    playing: MutableState<OdPlaying>,
    s: String,
    fired: MutableState<Boolean>
) {
    sleepState.value = sleepState.value.copy()
    panelOpen.value = false
    mode.value = OdMode.Clean
    // Playback stops before saving so the saved position is where it halted.
    player.playWhenReady = false
    saveNow(player, context, playing, s)
    fired.value = true
}

internal fun loadOnlineSubs(
    state: MutableState<Boolean>,
    player: ExoPlayer,
    ls: Array<Long?>,
    state1: MutableIntState
) {
    // The flag is consumed, so only the first call reloads.
    if (!state.value) return
    state.value = false
    captureCarry(player, ls)
    state1.intValue += 1
}

internal fun lambda38(state: MutableState<Long>): Long = state.value

internal fun lambda39(
    state: MutableState<Long>,
    l: Long
): Unit      { state.value = l }

internal fun lambda41(state: MutableState<Long>): Long = state.value

internal fun lambda44(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda53(state: MutableIntState): Int = state.intValue

internal fun lambda56(state: MutableState<String?>): String? = state.value

internal fun lambda62(state: MutableState<Long>): Long = state.value

internal fun lambda83(state: MutableState<OdMode>): OdMode = state.value

internal fun lambda86(state: MutableState<OdSegments>): OdSegments = state.value

internal fun lambda89(state: MutableState<List<*>>): List<*> = state.value

internal fun lambda10(state: MutableState<Int>): Int = state.value

internal fun lambda101(state: MutableState<Long>): Long = state.value

internal fun lambda98(state: MutableState<OdSubtitleLook>): OdSubtitleLook = state.value

internal fun lambda107(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda124(state: MutableState<OdSleepState>): OdSleepState = state.value

internal fun lambda130(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda133(state: MutableState<Boolean>): Boolean = state.value

internal fun startAudioOn(
    list: ArrayList<Pair<Tracks.Group, Number>>,
    ref: Ref.ObjectRef<String?>,
    player: ExoPlayer,
    i: Int
) {
    val pair = list[i]
    val component1 = pair.component1()
    val intValue = pair.component2().toInt()
    ref.element = component1.getTrackFormat(intValue).language
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(component1.mediaTrackGroup, intValue)).build()
}

// Returns the segment end while the playhead is inside the segment and the segment ends before the media does.
internal fun lambda237Inside(
    state: MutableState<Long>,
    state1: MutableState<Long>,
    pair: Pair<Long, Long?>?
): Long? {
    val longValue = pair?.second ?: return null
    // Null unless the playhead is at or past the segment start, more than 1000 ms before its end,
    // and the end falls before the media duration. Example: segment 5000..90000 with duration
    // 1200000 gives 90000 at 60000, but null at 89500.
    return if (lambda38(state) < pair.first || state.value >= longValue - 1000 || longValue >= state1.value) null else longValue
}

internal fun lambda153(state: MutableIntState): Int = state.intValue

internal fun lambda14(state: MutableState<Int?>): Int? = state.value

internal fun lambda35(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda32(state: MutableState<Boolean>): Boolean = state.value

internal fun pickSubtitle(
    playing: OdPlaying,
    state: MutableState<List<OdTextTrack>>,
    state1: MutableState<Long>,
    player: ExoPlayer,
    state2: MutableState<String?>,
    track: OdTextTrack?
) {
    val component1 = state.value.firstOrNull { track2 -> track2.selected }
    // The offset resets only when switching between two different online tracks while an offset is
    // set; other switches keep it.
    if (track != null && track.online && component1 != null && component1.online && track.label != component1.label && state1.value != 0L
    ) {
        state1.value = 0L
        OdSubtitleOffsets.set(playing.tmdbId, 0L)
    }
    selectText(player, track)
    // Forced tracks and turning subtitles off store no language.
    state2.value = track?.language?.takeIf { !track.forced }
}

internal fun lambda243(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda251(state: MutableState<OdZone>): OdZone = state.value

internal fun lambda254(state: MutableState<Int>): Int = state.value

internal fun lambda257(state: MutableState<Int>): Int = state.value

internal fun lambda260(state: MutableState<Int>): Int = state.value

internal fun lambda266(state: MutableState<Int>): Int = state.value

internal fun lambda269(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda279(state: MutableState<Long>): Long = state.value

internal fun lambda285(state: MutableState<Long?>): Long? = state.value

internal fun lambda301(state: MutableState<List<*>>): List<*> = state.value

internal fun selectText(player: ExoPlayer, track: OdTextTrack?) {
    // Without a DefaultTrackSelector this does nothing.
    val selector = player.trackSelector as? DefaultTrackSelector ?: return
    // No track disables text and drops any text override; a track re-enables text before
    // overriding.
    selector.parameters = if (track == null) {
        selector.parameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    } else {
        selector.parameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(track.group.mediaTrackGroup, track.index)).build()
    }
}
