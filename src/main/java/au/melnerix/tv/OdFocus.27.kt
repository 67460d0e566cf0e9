package au.melnerix.tv

import android.content.Context
import android.content.Intent
import android.media.MediaCodecInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import au.melnerix.tv.tv2.Tv2SubtitleMode
import au.melnerix.tv.tv2.tv2LanguageMatches
import org.json.JSONArray
import org.json.JSONObject

/** Switches the model into multiview, seeding it with the main stream. When no channel is
 *  playing yet, [sel] is started on the main stream first; otherwise a different [sel] is
 *  offered as the next tile to add. */
internal fun IptvModel.mvStartNow(sel: IptvChannel) {
    val id = sel.id
    // Captured before begin() so the check below still sees the channel that was playing when this
    // was called.
    val current = this.current
    if (current == null) {
        this.prefs.lastChannel = id
        this.main.begin(sel)
    }
    val first = this.main
    val multiview = IptvMultiview(this, this.scope)
    mv = multiview
    numBuf = ""
    modal = IptvModal.None
    dismissBanner()
    val group = this.zapGroup
    multiview.bind(first)
    multiview.groups[first] = group
    multiview.recalls[first] = if (first === this.main) this.recall else IptvRecall(null, null)
    multiview.st = MvState(listOf(first), first, null)
    multiview.applyAudio()
    multiview.flashPlate()
    multiview.flashUsage()
    multiview.refreshConn()
    // The hint is queued only while mv_hint_seen is unset.
    if (!this.prefs.p.getBoolean("mv_hint_seen", false)) {
        multiview.hintPending = true
    }
    multiview.maybeHint()
    // After a cold start current is null, so this branch never runs and [sel] is not offered a
    // second time.
    if (current != null && id != current.id) {
        multiview.addFlow(sel)
        return
    }
    multiview.addFlow(null)
}

internal fun odDefaultTextTrack(
    tracks: List<OdTextTrack>,
    preferredSubtitleLanguage: String?,
    selectedAudioLanguage: String? = null,
    mode: Tv2SubtitleMode = Tv2SubtitleMode.FOREIGN_AUDIO,
    preferredLanguage: String? = "eng",
): OdTextTrack? {
    // A track counts as the preferred language; an unlabelled track counts when it looks English.
    fun mine(track: OdTextTrack): Boolean {
        val language = track.language
        return tv2LanguageMatches(language, preferredLanguage) ||
            odSameLanguage(language, preferredLanguage) ||
            (language == null && tv2LanguageMatches("en", preferredLanguage) && track.isEnglish)
    }

    // An explicit choice matches on the first two letters only and ignores forced tracks. A local
    // track beats an online one.
    if (preferredSubtitleLanguage != null) {
        val explicitMatch = tracks
            .filter {
                !it.forced &&
                    it.language?.take(2).equals(preferredSubtitleLanguage.take(2), ignoreCase = true)
            }
            .let { lang -> lang.firstOrNull { !it.online } ?: lang.firstOrNull() }
        if (explicitMatch != null) return explicitMatch
    }
    val audioMatchesPreference =
        tv2LanguageMatches(selectedAudioLanguage, preferredLanguage) ||
            odSameLanguage(selectedAudioLanguage, preferredLanguage)
    // Subtitles are wanted when the audio is in a known language other than the preferred one. OFF
    // suppresses this, and ALWAYS wants them regardless.
    val followAudioPreference =
        odKnownLanguage(selectedAudioLanguage) != null && !audioMatchesPreference
    if (
        (followAudioPreference && mode != Tv2SubtitleMode.OFF) ||
        mode == Tv2SubtitleMode.ALWAYS
    ) {
        val preferredSubtitle = tracks
            .filter { !it.forced && mine(it) }
            .let { lang ->
                lang.firstOrNull { !it.online }
                    ?: lang.firstOrNull { it.online && it.label.startsWith("\u2713") }
            }
        if (preferredSubtitle != null) return preferredSubtitle
    }
    // Fallback to forced tracks: local in the preferred language, then any in the preferred
    // language, then forced English. Returns null when none exist.
    return tracks.firstOrNull {
        it.forced && mine(it) && !it.online
    } ?: tracks.firstOrNull { it.forced && mine(it) }
        ?: tracks.firstOrNull { it.forced && it.isEnglish }
}

/** Matching includes media type and episode coordinates so a movie id can never
 *  hold an episode of the same number, and vice versa. */
internal fun odIsHeld(
    entry: OdWatchEntry?,
    tmdbId: Int,
    mediaType: String,
    season: Int?,
    episode: Int?,
): Boolean =
    entry != null &&
        entry.tmdbId == tmdbId &&
        entry.mediaType == mediaType &&
        entry.season == season &&
        entry.episode == episode

/**
 * Subtitle ids are unique per item because they come from the list position.
 */
internal fun odMediaItem(streamUrl: String, subtitles: List<OdOnlineSubtitle>): MediaItem =
    MediaItem.Builder()
        .setUri(Uri.parse(streamUrl))
        .setSubtitleConfigurations(subtitles.mapIndexed { index, subtitle ->
            MediaItem.SubtitleConfiguration
                .Builder(Uri.parse(subtitle.url))
                .setId("nfonline:$index")
                .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                .setLanguage(subtitle.language)
                .setLabel(subtitle.label)
                .build()
        })
        .build()

internal fun odOptText(o: JSONObject, key: String?): String? =
    if (o.has(key) && !o.isNull(key)) o.optString(key, "").takeIf { it.isNotBlank() && it != "null" } else null

/** Keeps selected tracks, tracks of unknown language, English tracks and tracks
 *  in the audio language. */
internal fun odPanelSubtitles(audio: String?, tracks: List<OdTextTrack>): ArrayList<OdTextTrack> =
    tracks.filterTo(ArrayList()) { t ->
        t.selected ||
            odKnownLanguage(t.language) == null ||
            odSameLanguage(t.language, "en") ||
            odSameLanguage(t.language, audio)
    }

/** Reads a string detail field, treating blank values and the literal "null" as absent. */
private fun parseDetailStr(json: JSONObject, key: String): String? =
    json.optString(key, "").takeIf { it.isNotBlank() && it != "null" }

internal fun odParseScrubManifest(o: JSONObject): OdScrubManifest {
    // Pre-sized to the array's true length with explicit nulls, so a
    // later-indexed-first / out-of-range entry can never resize the list
    // and misplace an earlier cell.
    val sheetsJson = o.optJSONArray("sheets") ?: JSONArray()
    val sheets = MutableList<String?>(sheetsJson.length()) { null }
    for (i in 0 until sheetsJson.length()) {
        val sheetJson = sheetsJson.optJSONObject(i) ?: continue
        // Without an index, an entry takes its array position. An index outside the array is
        // dropped, and a later entry with the same index overwrites an earlier one.
        val index = sheetJson.optInt("index", i)
        val url = sheetJson.optString("url", "").takeIf { it.isNotBlank() && it != "null" }
        if (index in sheets.indices) sheets[index] = url
    }
    // isNull is true for both a missing key and an explicit JSON null, so both fall back to the
    // defaults. A non-positive interval becomes 10 s and cols and rows are at least 1, so
    // odScrubCell never divides by zero.
    val intervalRaw = if (o.isNull("intervalMs")) 0L else o.optLong("intervalMs", 0L)
    val interval = if (intervalRaw <= 0L) 10_000L else intervalRaw
    val colsRaw = if (o.isNull("cols")) 10 else o.optInt("cols", 10)
    val cols = if (colsRaw >= 1) colsRaw else 1
    val rowsRaw = if (o.isNull("rows")) 10 else o.optInt("rows", 10)
    val rows = if (rowsRaw >= 1) rowsRaw else 1
    val frameWidth = if (o.isNull("frameWidth")) 0 else o.optInt("frameWidth", 0)
    val frameHeight = if (o.isNull("frameHeight")) 0 else o.optInt("frameHeight", 0)
    val durationMs = if (o.isNull("durationMs")) 0L else o.optLong("durationMs", 0L)
    return OdScrubManifest(
        intervalMs = interval,
        cols = cols,
        rows = rows,
        frameWidth = frameWidth,
        frameHeight = frameHeight,
        durationMs = durationMs,
        sheets = sheets,
        complete = o.optBoolean("complete", false),
        making = o.optBoolean("making", false),
    )
}

internal fun odScrubCell(positionMs: Long, m: OdScrubManifest): OdScrubCell? {
    if (positionMs < 0L || m.frameWidth <= 0 || m.frameHeight <= 0 || m.durationMs <= 0L) return null
    // Index of the last tile that still lies inside the video. Example: durationMs 95_000 and
    // intervalMs 10_000 give 94_999 / 10_000 = 9, so any position from 90_000 ms on maps to tile
    // 9. intervalMs is at least 1 when the manifest comes from odParseScrubManifest.
    val last = ((m.durationMs - 1L) / m.intervalMs).coerceAtLeast(0L)
    val clamped = (positionMs / m.intervalMs).coerceAtMost(last)
    val perPage = m.cols * m.rows
    // Example with 10×10 sheets of 160×90 frames and a 10 s interval: position 1_234_000 is tile
    // 123, so page 1, cell 23, offsetX 3×160 = 480, offsetY 2×90 = 180.
    val page = (clamped / perPage).toInt()
    val within = (clamped % perPage).toInt()
    return OdScrubCell(
        page = page,
        offsetX = (within % m.cols) * m.frameWidth,
        offsetY = (within / m.cols) * m.frameHeight,
        width = m.frameWidth,
        height = m.frameHeight,
        tile = clamped,
    )
}

internal fun odSleepChip(state: OdSleepState, now: Long): String? {
    if (!state.active) return null
    if (state.option == OdSleepOption.EndOfEpisode) return "Sleep · end"
    // Rounds up to whole minutes. 61_000 ms left gives 2, 1 ms gives 1, and a passed deadline
    // gives 0, which shows "<1m".
    val minutes = (((state.deadlineMs - now).coerceAtLeast(0L)) + 59_999L) / 60_000L
    return if (minutes <= 0L) "Sleep <1m" else "Sleep ${minutes}m"
}

internal fun odSleepEpisodeEnding(state: OdSleepState): OdSleepState =
    if (state.active && state.option == OdSleepOption.EndOfEpisode) state.fired() else state

/** Puts the held entry first and drops every other entry with the same coordinates. */
internal fun odWithHeld(
    entries: List<OdWatchEntry>,
    held: OdWatchEntry?,
): List<OdWatchEntry> {
    if (held == null) return entries
    // The held entry is listed once at the top even when entries does not contain it.
    return listOf(held) + entries.filterNot {
        odIsHeld(held, it.tmdbId, it.mediaType, it.season, it.episode)
    }
}

internal fun openSystemSettings(context: Context) {
    val candidates = listOf(
        Intent("com.android.tv.settings.MAIN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
    // any() stops at the first intent that starts. A thrown exception counts as not opened, so the
    // generic settings screen is tried next.
    val opened = candidates.any { intent ->
        runCatching { context.startActivity(intent); true }.getOrElse { false }
    }
    if (!opened) {
        Toast.makeText(
            context,
            "Couldn't open system settings on this device.",
            Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * A null or unknown id yields DEFAULT.
 */
internal fun parse(id: String?): OdStillWatching =
    OdStillWatching.CHOICES.firstOrNull { it.id == id } ?: OdStillWatching.DEFAULT

/**
 * isHardwareAccelerated exists only from API 29. Before that, the platform software codecs are
 * recognised by their name prefixes.
 */
private fun MediaCodecInfo.putVideoCodecsHardware(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isHardwareAccelerated
    else !name.startsWith("OMX.google.") && !name.startsWith("c2.android.")

/**
 * A null profile accepts any profile of the mime type.
 */
private fun ArrayList<MediaCodecInfo>.putVideoCodecsSupports(
    mime: String,
    profile: Int? = null,
): Boolean = any { codec ->
    codec.putVideoCodecsHardware() && codec.supportedTypes.any { type ->
        type.equals(mime, ignoreCase = true) && (
            profile == null ||
                codec.getCapabilitiesForType(mime).profileLevels.any { it.profile == profile }
        )
    }
}

/** Falls back to all channels when the group is hidden in the catalog. */
internal fun reconcileVisibleGroup(key: String, catalog: IptvCatalog?): String =
    if ((catalog?.hiddenSet ?: emptySet()).contains(key)) "All channels" else key

/** Routes a remote key: OK goes to [ok], a d-pad key moves on key down and is consumed. */
internal fun routeRemote(
    e: KeyEvent,
    ok: OkPress,
    onMove: (Int, Int) -> Unit,
    onPress: () -> Unit,
    onLongPress: () -> Unit,
): Boolean {
    if (GtvPace.isOk(e)) {
        return ok.handle(e, onPress, onLongPress)
    }
    // Keys that are neither OK nor d-pad return false and are left for other handlers. D-pad keys
    // are consumed on down and up but move only on down, so one press moves once.
    val direction = GtvPace.dpad(e) ?: return false
    if (e.type == KeyEventType.KeyDown) {
        onMove(direction.first, direction.second)
    }
    return true
}

/** Stores the session as the active account and records it among the saved profiles,
 *  keeping the theme skin of an existing profile for the same server and user. */
internal fun save(context: Context, session: MelnerixSession) {
    context.getSharedPreferences("melnerix_account", 0).edit()
        .putString("server_url", session.serverUrl)
        .putString("token", session.accessToken)
        .putString("user_id", session.userId)
        .putString("name", session.username)
        .apply()
    val profile = SavedProfile(session.serverUrl, session.username, session.userId, session.accessToken, null)
    val list = ArrayList(loadSavedProfiles(context))
    // Profiles are matched by server URL and username, not user id.
    val index = list.indexOfFirst {
        it.serverUrl == profile.serverUrl && it.username == profile.username
    }
    if (index >= 0) {
        list[index] = profile.copy(themeSkin = list[index].themeSkin)
    } else {
        list.add(profile)
    }
    writeSavedProfiles(context, list)
}
