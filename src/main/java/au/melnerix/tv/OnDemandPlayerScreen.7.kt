package au.melnerix.tv

import androidx.media3.common.C
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import java.util.regex.Pattern

data class OdTextTrack(
    val group: Tracks.Group, val trackIndex: Int, val label: String,
    val language: String?, val selected: Boolean,
)

// An audio option of the settings modal: the Media3 group + index carrying the track, with the
// label and name it is shown under.
data class OdAudioOpt(
    val group: Tracks.Group,
    val index: Int,
    /** "<name> · <channels> · <codec>" — what the modal shows. */
    val label: String,
    /** The harmonised track name, e.g. "English" — for the HUD's simple readout. */
    val name: String,
    /** The resolved (canonical) language code, or null. */
    val language: String?,
    /** The language code resolved from the track's own format, or null. */
    val originalLanguage: String?,
    val selected: Boolean,
    /** Whether the decoder can play this track. */
    val supported: Boolean,
)

// A track's raw language and label, before naming.
data class OdAudioTrackInfo(val language: String?, val label: String?)
// The name decided for one audio stream, with its language code.
data class OdAudioTrackName(
    val language: String?,     // resolved language code, or null
    val name: String,
)

/**
 * Resolve the audio streams of [tracks] into their display options, in group order with tracks in
 * index order. Every stream is named first: its known language's name, else its meaningful label,
 * else the preferred language when no stream already has it, else "Original audio" for a single
 * stream or "Audio N". The options are then built from those names.
 */
fun odAudioOptions(tracks: Tracks, persistedOriginalLang: String?, defaultLang: String?): List<OdAudioOpt> {
    val ordered = tracks.groups.filter { it.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO }.flatMap { g ->
        (0 until g.length).map { ti ->
            g to ti
        }
    }
    /**
     * ordered, info and partial share one index per stream, so partial[i] in pass 2 names the
     * track at ordered[i].
     */
    val info = ordered.map { (g, ti) ->
        val format = g.getTrackFormat(ti)
        OdAudioTrackInfo(format.language, format.label)
    }

    // Two-letter codes of the languages the streams already carry.
    val languageCounts = info.mapNotNull { odKnownLanguage(it.language)?.take(2)?.lowercase() }.toSet()
    // The preferred language, dropped when a stream already has it.
    val consensusLang = listOfNotNull(odKnownLanguage(persistedOriginalLang), odKnownLanguage(defaultLang))
        .firstOrNull()?.takeIf { it.take(2).lowercase() !in languageCounts }

    // PASS 1 — decide every stream's name before any option is built.
    val partial = info.mapIndexed { i, track ->
        val od = odKnownLanguage(track.language)
        val label = odMeaningfulLabel(track.label)
        if (od != null) OdAudioTrackName(od, odLanguageName(od) ?: label ?: od)
        else if (label != null) OdAudioTrackName(null, label)
        else if (consensusLang != null) {
            OdAudioTrackName(consensusLang, odLanguageName(consensusLang) ?: consensusLang.uppercase())
        } else if (info.size == 1) OdAudioTrackName(null, "Original audio")
        else OdAudioTrackName(null, "Audio ${i + 1}")
    }

    // PASS 2 — build the options from the names decided above.
    return ordered.mapIndexed { i, (g, ti) ->
        val format = g.getTrackFormat(ti)
        val mime = format.sampleMimeType
        val roleFlags = format.roleFlags
        // The track's own meaningful label wins here, so the modal label can differ from the
        // harmonised name kept in name.
        val trackName = odMeaningfulLabel(format.label) ?: partial[i].name
        val codec = when {
            mime == null -> null
            // Checked longest-first: "eac3-joc" contains "eac3", and "eac3" contains "ac3", so
            // reordering would mislabel Atmos and E-AC3 streams.
            mime.contains("eac3-joc") -> "Atmos"
            mime.contains("eac3") -> "E-AC3"
            mime.contains("ac3") -> "AC3"
            mime.contains("dts") -> "DTS"
            mime.contains("true-hd") || mime.contains("truehd") -> "TrueHD"
            mime.contains("mp4a") || mime.contains("aac") -> "AAC"
            mime.contains("opus") -> "Opus"
            else -> null
        }
        // Non-positive counts, such as an unset value, give no channel part.
        val ch = when (format.channelCount) {
            1 -> "Mono"; 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"
            else -> if (format.channelCount > 0) "ch${format.channelCount}" else null
        }
        // The role suffix is skipped when the name already says it, so a track labelled
        // "Commentary" doesn't read "Commentary (Commentary)".
        val role = if ((roleFlags and C.ROLE_FLAG_COMMENTARY) != 0 && !trackName.contains("comment", true)) " (Commentary)"
            else if ((roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0 && !trackName.contains("descri", true)) " (Described)"
            else ""
        OdAudioOpt(
            group = g, index = ti,
            label = listOfNotNull("$trackName$role", ch, codec).joinToString(" · "),
            name = partial[i].name,
            language = partial[i].language,
            originalLanguage = odKnownLanguage(format.language),
            selected = g.isTrackSelected(ti),
            supported = g.isTrackSupported(ti),
        )
    }
}

// The combo row's right side: the audio language optionally + the subtitle mode (joined with " with ").
fun odComboLabel(audioLang: String?, origKnown: String?, avId: String?, subValue: String?): String {
    if (subValue == null) return audioLang ?: "Subtitles Off"
    val SUBS = "Subtitles"
    // Generic "Subtitles N" values already contain the word, so "Subtitles" is not appended again.
    val isGeneric = Pattern.compile("Subtitles \\d+").matcher(subValue).matches()
    val subPart = when {
        isGeneric -> if (audioLang == null) subValue else "$audioLang with $subValue"
        audioLang == null -> "$subValue $SUBS"
        // Same language at both ends ("English with English Subtitles" is absurd), so the subtitle
        // language is left out.
        (origKnown != null && avId != null && origKnown.take(2).equals(avId.take(2), true))
            || audioLang.substringBefore(" [").equals(subValue, true) -> "$audioLang with $SUBS"
        else -> "$audioLang with $subValue $SUBS"
    }
    return subPart
}

// Dolby Vision / Dolby audio badge pills, derived from the quality tags and the audio summary.
fun odDolbyBadges(quality: String, audioSummary: String?): List<String> {
    val q = quality.uppercase(); val a = (audioSummary ?: "").uppercase()
    return buildList {
        // The word boundaries keep "DV" inside longer tokens from matching. ".?" accepts "DOLBY
        // VISION", "DOLBY.VISION" and "DOLBYVISION".
        if (Pattern.compile("\\b(DV|DOVI|DOLBY.?VISION)\\b").matcher(q).find()) add("Dolby Vision")
        when {
            a.contains("ATMOS") -> add("Dolby Atmos")
            // ATMOS is checked first. TrueHD and E-AC3 are promoted to Atmos when the quality tags
            // say ATMOS. E-AC3 is checked before AC3 because "E-AC3" contains "AC3".
            a.contains("TRUEHD") -> add(if (!q.contains("ATMOS")) "Dolby TrueHD" else "Dolby Atmos")
            a.contains("E-AC3") -> add(if (!q.contains("ATMOS")) "Dolby Digital Plus" else "Dolby Atmos")
            a.contains("AC3") -> add("Dolby Digital")
        }
    }
}

// The player settings drawer's video-quality line (e.g. "4K · Dolby Vision · Atmos"), derived
// from the quality tags. Null if nothing is recognised.
fun odQualityLine(quality: String): String? {
    val q = quality.uppercase(); val a = "".uppercase()
    val b = buildList {
        // With no known resolution a null is added; the filterNotNull below removes it.
        add(when { q.contains("2160P") || q.contains("4K") || q.contains("UHD") -> "4K"
            q.contains("1080P") || q.contains("720P") -> "HD"; else -> null })
        if (Pattern.compile("\\b(DV|DOVI|DOLBY.?VISION)\\b").matcher(q).find()) add("Dolby Vision")
        else if (q.contains("HDR")) add("HDR")
        when {
            q.contains("ATMOS") || a.contains("ATMOS") -> add("Atmos")
            a.contains("7.1") || q.contains("7.1") -> add("7.1")
            a.contains("5.1") || q.contains("5.1") || q.contains("DDP5") || q.contains("DD5") -> add("5.1")
        }
    }.filterNotNull()
    // An empty list joins to "", which becomes null.
    return b.joinToString(" · ").ifBlank { null }
}

// Re-enable the video track type, keeping the other track selection parameters. Errors are ignored.
@OptIn(androidx.media3.common.util.UnstableApi::class)
fun odResumeVideo(exo: ExoPlayer) {
    val p = exo.trackSelectionParameters
    if (!p.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO)) return
    try {
        // If the parameters are not DefaultTrackSelector.Parameters, the cast throws and video
        // stays disabled.
        val dtsp = p as DefaultTrackSelector.Parameters
        exo.trackSelectionParameters = dtsp.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build()
    } catch (_: Throwable) { }
}

// Scrub thumbnail spots around [posMs]: 0, ±1 and ±2 multiples of [kfMs], kept within [0, durMs].
fun odScrubSpots(posMs: Long, kfMs: Long, durMs: Long): List<Long> =
    listOf(0L, kfMs, -kfMs, 2L * kfMs, -2L * kfMs).map { posMs + it }.filter { it in 0..durMs }

/**
 * Without a known language name, this strips the "✓ " mark, everything from " · " on, and a
 * trailing " (Forced)".
 */
fun odSubtitleName(t: OdTextTrack): String =
    odLanguageName(t.language) ?: t.label.removePrefix("✓ ").substringBefore(" · ").removeSuffix(" (Forced)")
