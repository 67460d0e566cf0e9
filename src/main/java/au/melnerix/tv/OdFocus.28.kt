package au.melnerix.tv

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.view.Display
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Display and codec capability checks, saved-session and profile storage,
 * and the sport and channel actions.
 */
object OdFocus {

    // -- Capabilities --------------------------------------------------------

    /** Cached result of [toJson]; null until first computed. */
    @Volatile var known: JSONObject? = null

    /** Persist a feature flag map under "features_json". */
    fun saveFeatures(context: Context, map: LinkedHashMap<String, Boolean>) {
        val obj = JSONObject(); for ((k, v) in map) obj.put(k, v)
        context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).edit().putString("features_json", obj.toString()).apply()
    }

    /** Store the subtitle size and background for a profile ("guest" when none). */
    fun saveLook(context: Context, profile: String?, look: OdSubtitleLook) {
        // Each profile gets its own preferences file, so looks never mix.
        context.getSharedPreferences("melnerix_premium_player_" + (profile ?: "guest"), Context.MODE_PRIVATE).edit()
            .putString("sub_size", look.size.name).putString("sub_bg", look.background.name).apply()
    }

    /** Set the theme skin of the saved profile matching the server and user name. */
    fun saveProfileTheme(context: Context, serverUrl: String, username: String, themeSkin: String) {
        val profiles = loadSavedProfiles(context)
        val updated = ArrayList<SavedProfile>(profiles.size)
        for (profile in profiles) {
            // Only the profile matching both server and user name changes. With no match, the list
            // is rewritten unchanged.
            updated.add(if (profile.serverUrl == serverUrl && profile.username == username) profile.copy(themeSkin = themeSkin) else profile)
        }
        writeSavedProfiles(context, updated)
    }

    /** Write the saved profiles as a JSON array under "saved_profiles". */
    fun writeSavedProfiles(context: Context, list: ArrayList<SavedProfile>) {
        val array = JSONArray()
        for (profile in list) {
            val obj = JSONObject()
            obj.put("serverUrl", profile.serverUrl)
            obj.put("username", profile.username)
            // A null userId or themeSkin leaves its key out rather than storing null.
            profile.userId?.let { obj.put("userId", it) }
            profile.themeSkin?.let { obj.put("themeSkin", it) }
            array.put(obj)
        }
        context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).edit().putString("saved_profiles", array.toString()).apply()
    }

    /** The stored session, or null when any of its fields is missing. */
    fun loadSession(context: Context): MelnerixSession? {
        val prefs = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        // If any one of the four fields is missing, there is no session.
        val serverUrl = prefs.getString("server_url", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        val userId = prefs.getString("user_id", null) ?: return null
        val name = prefs.getString("name", null) ?: return null
        return MelnerixSession(serverUrl, token, userId, name)
    }

    /** Draws a run-length sprite centred on ([cx], [cy]); each run is one row segment. */
    fun sprite(scope: DrawScope, sprite: InvadersArt.Sprite, color: Color, cx: Float, cy: Float, scale: Float) {
        // With w = 10, scale = 4 and cx = 100, left is 80.
        val left = cx - sprite.w * scale / 2
        val top = cy - sprite.h * scale / 2
        for ((row, col, len) in sprite.runs) {
            // Each run is drawn 0.6 px larger so neighbouring cells overlap.
            scope.drawRect(
                color = color,
                topLeft = Offset(col * scale + left, row * scale + top),
                size = Size(len * scale + 0.6f, scale + 0.6f)
            )
        }
    }

    /**
     * This device's display and codec capabilities as JSON (hdr10, dolbyVision, maxHeight, device,
     * hevc, hevc10, av1, vp9_4k). Computed once and cached for the process.
     */
    fun toJson(context: Context): JSONObject {
        // Later calls return this same object, so display and codec changes after the first call
        // are never seen.
        known?.let { return it }
        val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        val hdr = HashSet<Int>()
        if (display != null) {
            if (Build.VERSION.SDK_INT >= 24) {
                display.hdrCapabilities?.supportedHdrTypes?.let { hdr.addAll(it.toList()) }
            }
            // On API 34 and up, each mode's HDR types are added to the display-level set.
            // Duplicates collapse in the set.
            if (Build.VERSION.SDK_INT >= 34) {
                for (mode in display.supportedModes) hdr.addAll(mode.supportedHdrTypes.toList())
            }
        }
        // Using the shorter side of each mode gives the same height in either orientation: a
        // 3840x2160 mode counts as 2160. With no display or no modes this is 0, and "maxHeight" is
        // left out.
        val maxH = display?.supportedModes?.map { minOf(it.physicalWidth, it.physicalHeight) }?.maxOrNull() ?: 0
        val o = JSONObject()
        o.put("hdr10", hdr.any { it == Display.HdrCapabilities.HDR_TYPE_HDR10 || it == Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS })
        o.put("dolbyVision", hdr.contains(Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION))
        if (maxH > 0) o.put("maxHeight", maxH)
        o.put("device", Build.MANUFACTURER + " " + Build.MODEL)
        // If a codec query throws, the codec keys are left out but the display keys stay, and that
        // partial result is still cached.
        try {
            val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { !it.isEncoder }
            // Each probe gets its own copy of the decoder list.
            o.put("hevc", `putVideoCodecs$supports`(ArrayList(codecs), "video/hevc", null))
            o.put("hevc10", `putVideoCodecs$supports`(ArrayList(codecs), "video/hevc", MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10))
            o.put("av1", `putVideoCodecs$supports`(ArrayList(codecs), "video/av01", null))
            o.put("vp9_4k", vp9At4k(ArrayList(codecs)) { true })
        } catch (e: Exception) { }
        known = o
        return o
    }

    // -- 4K "videos" features (premium trailer / theme song) ----------------

    /**
     * True when the display reaches 2160 lines and a decoder can play VP9 at 3840x2160.
     * Any failure counts as false. Memoised for the process.
     */
    @Volatile var trailers4kKnown: Boolean? = null
    fun trailers4k(context: Context): Boolean {
        trailers4kKnown?.let { return it }
        val can = try {
            val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
            val maxH = display?.supportedModes?.map { minOf(it.physicalWidth, it.physicalHeight) }?.maxOrNull() ?: 0
            // When the display is below 2160 lines, the codec list is never queried.
            maxH >= 2160 && vp9At4k(ArrayList(MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { !it.isEncoder })) { true }
        } catch (e: Exception) { false }
        trailers4kKnown = can
        return can
    }

    /** True when a decoder accepted by [predicate] supports VP9 at 3840x2160. */
    fun vp9At4k(list: ArrayList<MediaCodecInfo>, predicate: (MediaCodecInfo) -> Boolean): Boolean {
        if (list.isEmpty()) return false
        for (ci in list) {
            if (!predicate(ci)) continue
            if (!ci.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_VP9, ignoreCase = true) }) continue
            // A codec that throws or reports no video capabilities for VP9 counts as unsupported,
            // and the loop moves on.
            val ok = runCatching {
                ci.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_VP9).videoCapabilities?.isSizeSupported(3840, 2160) == true
            }.getOrDefault(false)
            if (ok) return true
        }
        return false
    }

    // -- live sport ----------------------------------------------------------

    /** Follow or unfollow the selected sport event, scheduling or cancelling its alarm. */
    fun toggleSportFollow(model: IptvModel) {
        if (model.spFocus != IptvSportFocus.Events) return
        val event = getSportEvents(model).getOrNull(model.spEvent) ?: return
        if (event.state == "post") {
            model.showToast("That one's finished")
            return
        }
        val context = model.context
        val profile = TrayStore.currentProfile(context)
        val now = System.currentTimeMillis()
        // An event that has already started is stamped with the time it was followed.
        val startedMs: Long? = if (now / 1000 >= event.startS) now else null
        val follow = FollowedSport(event.league, event.id, event.name, event.startS, event.sides, event.broadcasts, startedMs)
        // The read, toggle and save happen under the TrayStore lock. This keeps them from
        // interleaving with other code that locks on TrayStore. An existing key is removed,
        // otherwise the follow is appended.
        val already = synchronized(TrayStore) {
            val follows = TrayStore.follows(context, profile)
            val exists = follows.any { it.key == follow.key }
            val updated = if (exists) follows.filter { it.key != follow.key } else follows + follow
            TrayStore.saveFollows(context, profile, updated)
            exists
        }
        if (!already) {
            // A new follow gets an alarm only when sportAction says SCHEDULE at the current
            // second. Unfollowing always cancels.
            if (TrayLogic.sportAction(follow, System.currentTimeMillis() / 1000) == TrayLogic.SportAction.SCHEDULE) {
                TrayAlarms.scheduleSport(context, profile, follow)
            }
        } else {
            TrayAlarms.cancelSport(context, profile, follow.key)
        }
        // The followed keys are re-read from storage so the model matches what was saved.
        model.spFollowed = TrayStore.follows(model.context, TrayStore.currentProfile(model.context)).map { it.key }.toSet()
        model.showToast(
            if (already) "Stopped following ${event.name}"
            else if (event.state == "in") "Following ${event.name} - it's on now"
            else "Following ${event.name} - you'll be told when it's live"
        )
        // The permission prompt only comes after a new follow, and only when the context is an
        // Activity.
        if (!already) {
            (model.context as? Activity)?.let { TrayAlarms.askPermissionOnce(it) }
        }
    }

    /** Tune to [channel] in the racing or sports group, falling back to "All channels". */
    fun watchSportChannel(model: IptvModel, channel: IptvChannel) {
        // Racing is preferred when the league has race types. If that group is missing, Sports is
        // tried, then "All channels".
        val key = (if (getSportLeague(model).raceTypes.isNotEmpty()) IptvGenre.Racing else IptvGenre.Sports).key
            .takeIf { model.groupExists(it) }
            ?: IptvGenre.Sports.key.takeIf { model.groupExists(it) }
            ?: "All channels"
        model.toWatching()
        // When the channel is already playing, only the group is committed and no retune happens.
        if (channel.id == model.current?.id) {
            model.commitGroup(key)
            model.showBanner()
            return
        }
        model.tune(channel, key)
        model.showBanner()
    }

}
