package au.melnerix.tv

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import au.melnerix.tv.OdFocus.odDefaultTextTrack
import au.melnerix.tv.OdFocus.odSleepEpisodeEnding
import au.melnerix.tv.tv2.Tv2AudioLanguage
import au.melnerix.tv.tv2.Tv2PlayerSettings
import kotlin.jvm.internal.Ref

/** Rebuilds the subtitle list from the player's tracks and, on the first tracks that carry
 *  video, picks the starting audio track and the default subtitle track. */
private fun applyTracks(
    pendingText: Array<OdTextTrack?>,
    settings: Tv2PlayerSettings,
    pendingSwitch: Array<Any?>,
    textTracks: MutableState<List<OdTextTrack>>,
    player: ExoPlayer,
    audioChosen: MutableState<Boolean>,
    audioOverride: MutableState<String?>,
    detail: MutableState<OdDetail?>,
    playing: MutableState<OdPlaying>,
    textPreference: MutableState<String?>,
    currentTracks: MutableState<Tracks?>,
    tracks: Tracks,
) {
    val groups = tracks.groups
    val textPairs = groups
        .filter { it.mediaTrackGroup.type == C.TRACK_TYPE_TEXT }
        .flatMap { group ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it }
        }
    val textList = textPairs.mapIndexed { index, (group, trackIndex) ->
        val format = group.getTrackFormat(trackIndex)
        val label = format.label?.trim() ?: ""
        // A track counts as online if its id carries the online prefix or its label ends with a
        // known source tag.
        val online = format.id?.contains("nfonline:") == true ||
            Regex("\u00b7 (Online|SubDL|OpenSubtitles|Stremio)\\b").containsMatchIn(label)
        val forced = (format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0 ||
            label.contains("forced", ignoreCase = true)
        val language = odKnownLanguage(format.language)
        // Unnamed tracks are numbered from 1 by their position among supported text tracks.
        var name = odMeaningfulLabel(label) ?: odLanguageName(language) ?: "Subtitles ${index + 1}"
        if (forced && !name.contains("forced", ignoreCase = true)) name += " (Forced)"
        OdTextTrack(group, trackIndex, name, language, forced, online, group.isTrackSelected(trackIndex))
    }
    textTracks.value = textList

    // Re-select a subtitle the user had picked before the track list changed.
    val pending = pendingText[0]
    if (pending != null) {
        val match = textList.firstOrNull {
            // Tracks are matched by label, source and language because the group objects change
            // when the list is rebuilt.
            it.label == pending.label && it.online == pending.online && it.language == pending.language
        }
        if (match != null) {
            // Cleared only on a match, so the pick stays pending through later updates until its
            // track appears.
            pendingText[0] = null
            selectText(player, match)
        }
    }

    // Setting the flag first limits the starting audio and subtitle choice to the first tracks
    // that carry video; later track changes only rebuild the subtitle list and retry a pending
    // pick.
    if (!audioChosen.value && groups.any { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO }) {
        audioChosen.value = true
        val audio = groups
            .filter { it.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO }
            .flatMap { group ->
                (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it }
            }
        var selected = audio.indexOfFirst { (group, trackIndex) -> group.isTrackSelected(trackIndex) }
        // A Ref lets startAudioOn update the current language, so the subtitle default below
        // follows the audio track actually started rather than the one the player opened on.
        val currentAudio = Ref.ObjectRef<String?>()
        currentAudio.element = audio.getOrNull(selected)?.let { (group, trackIndex) ->
            group.getTrackFormat(trackIndex).language
        }
        val wanted = audioOverride.value
            ?: if (settings.audioLanguage == Tv2AudioLanguage.ORIGINAL) {
                odKnownLanguage(detail.value?.originalLanguage)
            } else {
                null
            }
        val languages = audio.map { (group, trackIndex) -> group.getTrackFormat(trackIndex).language }
        // Prefer a track in the wanted language; otherwise fall back to an untagged track
        // when the player started on a tagged one.
        val start: Int? = if (languages.isNotEmpty() && !odSameLanguage(languages.getOrNull(selected), wanted)) {
            languages.indexOfFirst { odSameLanguage(it, wanted) }.takeIf { it >= 0 }
                ?: if (odKnownLanguage(languages.getOrNull(selected)) != null) {
                    languages.indexOfFirst { odKnownLanguage(it) == null }.takeIf { it >= 0 }
                } else {
                    null
                }
        } else {
            null
        }
        if (start != null) startAudioOn(audio, currentAudio, player, start)

        val described = audio.map { (group, trackIndex) ->
            val format = group.getTrackFormat(trackIndex)
            Triple(format.language, format.sampleMimeType, format.label)
        }
        // The Atmos check is judged against the track just switched to, so a second switch can
        // follow the first.
        if (start != null) selected = start
        val atmos = odAtmosIndex(described, selected)
        if (atmos != null) startAudioOn(audio, currentAudio, player, atmos)

        // Slot 0 flags a pending switch and slot 1 holds the subtitle wanted after it. Both are
        // cleared before selecting so the request applies only once.
        if (pendingSwitch[0] == true) {
            val wantedText = pendingSwitch[1] as? OdTextTrack
            pendingSwitch[0] = null
            pendingSwitch[1] = null
            val match = if (wantedText != null) {
                val language = wantedText.language
                textList.firstOrNull {
                    it.label == wantedText.label && it.online == wantedText.online && it.language == language
                } ?: textList.firstOrNull { it.language == language }
            } else {
                null
            }
            selectText(player, match)
        } else {
            val audioLanguage = odKnownLanguage(currentAudio.element)
                ?: playing.value.source.audioLanguage
                ?: if (settings.audioLanguage == Tv2AudioLanguage.ORIGINAL) detail.value?.originalLanguage else null
            selectText(
                player,
                odDefaultTextTrack(
                    textList, textPreference.value, audioLanguage, settings.subtitleMode,
                    settings.subtitleLanguage,
                ),
            )
        }
    }
    currentTracks.value = tracks
}

/** Called when an episode ends: plays the next one, fires the sleep timer, or asks
 *  whether the viewer is still watching. */
private fun tryAutoAdvance(
    lastItem: Boolean,
    settings: Tv2PlayerSettings,
    advancing: MutableState<Boolean>,
    sleepState: MutableState<OdSleepState>,
    episodesInRow: MutableState<Int>,
    skipStillWatching: MutableState<Boolean>,
    lastInteractionMs: MutableState<Long>,
    onPlayNext: () -> Unit,
    player: ExoPlayer,
    context: Context,
    playing: MutableState<OdPlaying>,
    itemId: String,
    stillWatching: MutableState<Boolean>,
    mode: MutableState<OdMode>,
    sleepNotice: MutableState<Boolean>,
    focusIndex: MutableState<Int>,
) {
    // Ignores a repeat call while a move to the next item is underway, and does nothing after the
    // last item.
    if (advancing.value || lastItem) return
    sleepState.value = odSleepEpisodeEnding(sleepState.value)
    val now = SystemClock.elapsedRealtime()
    var sleep = sleepState.value
    val episodes = episodesInRow.value
    val skipCheck = skipStillWatching.value
    val check = OdStillWatching.parse(settings.stillWatching)
    val idleMs = now - lastInteractionMs.value
    // A timed sleep whose deadline has passed counts as fired.
    if (sleep.active && sleep.option != OdSleepOption.EndOfEpisode && sleep.deadlineMs - now <= 0L) {
        // The fired flag is set only on this local copy; sleepState keeps its old value.
        sleep = sleep.copy(fired = true)
    }
    val advance = when {
        // Sleep wins over the skip flag and both still-watching checks.
        sleep.fired || (sleep.active && sleep.option == OdSleepOption.EndOfEpisode) -> OdAdvance.Sleep
        skipCheck -> OdAdvance.Allow
        check is OdStillWatching.Episodes && episodes >= check.count -> OdAdvance.AskStillWatching
        check is OdStillWatching.Idle && idleMs >= check.ms -> OdAdvance.AskStillWatching
        else -> OdAdvance.Allow
    }
    when (advance) {
        OdAdvance.Allow -> {
            // The run counter grows only when playback moves on unprompted.
            episodesInRow.value = episodesInRow.value + 1
            playNextNow(onPlayNext, advancing, player, context, playing, itemId)
        }
        OdAdvance.Sleep -> fireSleep(sleepState, stillWatching, mode, player, context, playing, itemId, sleepNotice)
        OdAdvance.AskStillWatching -> {
            // Pause before saving so the stored position matches where playback stopped.
            player.playWhenReady = false
            saveNow(player, context, playing, itemId)
            mode.value = OdMode.Clean
            focusIndex.value = 0
            stillWatching.value = true
        }
    }
}

/** 3661000 → "1:01:01" ; 62000 → "1:02". Hours shown only once the item is ≥ 1h.
 *  Negative / zero clamps to "0:00". */
fun formatOdTime(ms: Long): String {
    // Integer division truncates, so 1999 ms shows as "0:01" and −500 ms as "0:00".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // 3599000 shows as "59:59" with no hour field.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Applies the chosen subtitle look to the view. Medium size with a shadow keeps the
 *  stream's own embedded styles and sizes; every other look overrides them. */
fun odApplySubtitleLook(view: SubtitleView, look: OdSubtitleLook) {
    // Returning here keeps the stream's embedded styles and sizes. The other looks below turn them
    // off.
    if (look.size == OdSubSize.Medium && look.background == OdSubBackground.Shadow) {
        view.setUserDefaultStyle()
        view.setUserDefaultTextSize()
        view.setApplyEmbeddedStyles(true)
        view.setApplyEmbeddedFontSizes(true)
        return
    }
    view.setApplyEmbeddedStyles(false)
    view.setApplyEmbeddedFontSizes(false)
    view.setFractionalTextSize(look.size.fraction)
    val spec = when (look.background) {
        OdSubBackground.Shadow -> null
        OdSubBackground.None -> OdCaptionSpec(Color.TRANSPARENT)
        // Alpha 0xB3 is about 70% opaque black.
        OdSubBackground.SoftBlack -> OdCaptionSpec(0xB3000000.toInt())
        OdSubBackground.Solid -> OdCaptionSpec(0xFF000000.toInt())
        OdSubBackground.Black -> OdCaptionSpec(
            Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, 0xFFFFE14D.toInt(),
        )
    }
    // A shadow at a non-medium size keeps the user default style but uses the size set above.
    if (spec == null) view.setUserDefaultStyle()
    else view.setStyle(
        CaptionStyleCompat(
            spec.foregroundArgb, spec.backgroundArgb, Color.TRANSPARENT,
            spec.edgeType, 0xFF000000.toInt(), null,
        )
    )
}
