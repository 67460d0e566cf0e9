package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import au.melnerix.tv.OdFocus.odMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Subtitle timing: when the offset changes, shift the online subtitles and
// rebuild the media item at the current position, keeping play/pause as it
// was. If the shift didn't work, the previous offset is restored.
@Composable
internal fun OnDemandSubtitleTiming(
    playing: OdPlaying,
    streamUrl: String,
    appliedSubOffset: LongArray,
    loadingToken: Array<Any?>,
    selectedOnlineLabel: String?,
    context: Context,
    exoPlayer: ExoPlayer,
    pendingReselect: Array<OdTextTrack?>,
    subOffsetMs: MutableState<Long>,
    liveCuesLoading: MutableState<Boolean>,
    liveCues: MutableState<List<OdOnlineSubtitle>?>,
    textTracks: MutableState<List<OdTextTrack>>,
    liveStreamUrl: MutableState<String?>,
    timingNotice: MutableState<String?>,
) {
    LaunchedEffect(subOffsetMs.value) {
        val offset = subOffsetMs.value
        // Skip if this offset is already applied, there is no stream, a load is pending, or no
        // online subtitle is chosen.
        if (offset == appliedSubOffset[0] || streamUrl.isEmpty() || loadingToken[0] != null ||
            selectedOnlineLabel == null
        ) return@LaunchedEffect
        // Each new offset restarts this effect, so only a value held for 900 ms gets past here.
        delay(900) // coalesce while the picker is still nudging
        // Let a cue load in progress finish first; live cues are left alone.
        while (liveCuesLoading.value) delay(100)
        if (liveCues.value != null) return@LaunchedEffect
        val baseCues: List<OdOnlineSubtitle> = playing.source.subtitles
        if (baseCues.isEmpty()) {
            // Nothing to shift: record the offset as applied so it isn't tried again.
            appliedSubOffset[0] = offset
            return@LaunchedEffect
        }
        val sel = textTracks.value.firstOrNull { it.selected }
        val sh: OdShiftResult =
            if (offset == 0L) {
                // Snap back to zero: the base cues as they are, no shifting.
                OdShiftResult(baseCues, baseCues.map { true })
            } else {
                withContext(Dispatchers.IO) { OdSubtitleShifter.shifted(baseCues, context, offset) }
                    ?: OdShiftResult(baseCues, baseCues.map { false })
            }
        // A switch to another version (or a new load) during the shift
        // stands - never rebuild onto the old URL.
        if (liveStreamUrl.value != streamUrl || loadingToken[0] != null) return@LaunchedEffect
        val onlineLabel = sel?.takeIf { it.online }?.label
        // The shift must have worked for the selected online track; when that
        // track isn't among the shifted subs, for every one of them.
        val ok = sh.ok
        // If no subtitle shifted, the offset always fails. E.g. ok = [true, false] fails when the
        // selected label is the second sub and passes only when no online track is selected.
        val offsetKept =
            if (ok.none { it }) false
            else if (onlineLabel == null) true
            else {
                val index = sh.subs.indexOfFirst { it.label == onlineLabel }
                if (index >= 0) ok[index] else ok.all { it }
            }
        if (!offsetKept) {
            timingNotice.value = "Couldn't adjust subtitle timing"
            // Put the state and the stored offset back to the last applied value; the rerun this
            // causes stops at the first check.
            subOffsetMs.value = appliedSubOffset[0]
            OdSubtitleOffsets.set(playing.tmdbId, appliedSubOffset[0])
            return@LaunchedEffect
        }
        // Rebuild at the current spot; the selected track is reselected later
        // through pendingReselect.
        val exo = exoPlayer
        // A negative position is treated as the start.
        val p = exo.currentPosition.takeIf { it >= 0 } ?: 0L
        // Read before setMediaItem/prepare so a paused player stays paused after the rebuild.
        val wasPlaying = exo.playWhenReady
        // Stored before the rebuild so the previous selection can be restored once the new item is
        // ready.
        pendingReselect[0] = sel
        appliedSubOffset[0] = offset
        exo.setMediaItem(odMediaItem(streamUrl, sh.subs), p)
        exo.prepare()
        exo.playWhenReady = wasPlaying
    }
}
