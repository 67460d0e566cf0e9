/*
 * Gathers a profile's player settings from three SharedPreferences stores and writes them back the
 * same way. load starts from a default Tv2PlayerSettings and takes each stored value over it,
 * while save writes the advanced keys in one editor and then hands the subtitle look to OdFocus
 * and auto-skip to SkipSegmentsClient. Keys read and written by name must match between load and
 * save, or a saved value comes back as its default.
 */
package au.melnerix.tv.tv2

import android.content.Context
import au.melnerix.tv.OdFocus
import au.melnerix.tv.OdSubtitleLook

/**
 * Where a profile's [Tv2PlayerSettings] live (a null profile is "guest"): the subtitle look in
 * `melnerix_premium_player_{profile}` (`sub_size`, `sub_bg`, as [OdFocus.loadLook] reads it), auto-skip
 * in `melnerix_skip` (as [au.melnerix.tv.SkipSegmentsClient] writes it), everything else in
 * `melnerix_tv2_advanced_{profile}`. A key not stored yet gives the [Tv2PlayerSettings] default, so
 * clearing the advanced store (the settings reset) brings the defaults back.
 */
object Tv2PlayerStore {
    /**
     * The profile name, or "guest" for a null profile, is appended, so each profile gets its own
     * preferences file.
     */
    private const val ADVANCED = "melnerix_tv2_advanced_"

    fun load(context: Context, profile: String?): Tv2PlayerSettings {
        // A fresh default instance, used only as the fallback for each key that was never stored.
        val d = Tv2PlayerSettings()
        val p = context.getSharedPreferences(ADVANCED + (profile ?: "guest"), Context.MODE_PRIVATE)
        // The subtitle size and background come from OdFocus's own store, not from the advanced
        // file.
        val look = OdFocus.loadLook(context, profile)
        // For the two enums, a missing key becomes "" through orEmpty, valueOf throws on it, and
        // runCatching falls back to the default; a stored name that is no longer an enum constant
        // falls back the same way. The auto-skip key uses "default", not "guest", for a null
        // profile.
        return Tv2PlayerSettings(
            subtitleMode = runCatching { Tv2SubtitleMode.valueOf(p.getString("subtitleMode", null).orEmpty()) }.getOrElse { d.subtitleMode },
            subtitleLanguage = p.getString("subtitleLanguage", null) ?: d.subtitleLanguage,
            audioLanguage = runCatching { Tv2AudioLanguage.valueOf(p.getString("audioLanguage", null).orEmpty()) }.getOrElse { d.audioLanguage },
            subtitleSize = look.size,
            subtitleBackground = look.background,
            autoSkipIntro = context.getSharedPreferences("melnerix_skip", Context.MODE_PRIVATE)
                .getBoolean("auto_skip_v2_" + (profile ?: "default"), d.autoSkipIntro),
            autoSkipDelaySec = p.getInt("autoSkipDelaySec", d.autoSkipDelaySec),
            autoplayNext = p.getBoolean("autoplayNext", d.autoplayNext),
            upNextSeconds = p.getInt("upNextSeconds", d.upNextSeconds),
            stillWatching = p.getString("stillWatching", null) ?: d.stillWatching,
            backHidesControls = p.getBoolean("backHidesControls", d.backHidesControls),
            controlsHideSec = p.getInt("controlsHideSec", d.controlsHideSec),
            seekStepSec = p.getInt("seekStepSec", d.seekStepSec),
            quickSeekSec = p.getInt("quickSeekSec", d.quickSeekSec),
            quickStart = p.getBoolean("quickStart", d.quickStart),
            brandIntro = p.getBoolean("brandIntro", d.brandIntro),
            showEndsAt = p.getBoolean("showEndsAt", d.showEndsAt),
            hoverPreviews = p.getBoolean("hoverPreviews", d.hoverPreviews),
            previewSound = p.getBoolean("previewSound", d.previewSound),
            previewSize = p.getInt("previewSize", d.previewSize),
            kidsMysteryMusic = p.getBoolean("kidsMysteryMusic", d.kidsMysteryMusic),
        )
    }

    fun save(context: Context, profile: String?, s: Tv2PlayerSettings) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a load straight after save already sees the new values.
        context.getSharedPreferences(ADVANCED + (profile ?: "guest"), Context.MODE_PRIVATE).edit()
            .putString("subtitleMode", s.subtitleMode.name)
            .putString("subtitleLanguage", s.subtitleLanguage)
            .putString("audioLanguage", s.audioLanguage.name)
            .putInt("autoSkipDelaySec", s.autoSkipDelaySec)
            .putBoolean("autoplayNext", s.autoplayNext)
            .putInt("upNextSeconds", s.upNextSeconds)
            .putString("stillWatching", s.stillWatching)
            .putBoolean("backHidesControls", s.backHidesControls)
            .putInt("controlsHideSec", s.controlsHideSec)
            .putInt("seekStepSec", s.seekStepSec)
            .putInt("quickSeekSec", s.quickSeekSec)
            .putBoolean("quickStart", s.quickStart)
            .putBoolean("brandIntro", s.brandIntro)
            .putBoolean("showEndsAt", s.showEndsAt)
            .putBoolean("hoverPreviews", s.hoverPreviews)
            .putBoolean("previewSound", s.previewSound)
            .putInt("previewSize", s.previewSize)
            .putBoolean("kidsMysteryMusic", s.kidsMysteryMusic)
            .apply()
        // The subtitle look is saved through OdFocus, which owns the keys that loadLook reads.
        OdFocus.saveLook(context, profile, OdSubtitleLook(s.subtitleSize, s.subtitleBackground))
        // Auto-skip is saved through SkipSegmentsClient, which owns the "melnerix_skip" key that
        // load reads.
        au.melnerix.tv.SkipSegmentsClient.setAutoSkipEnabled(context, profile, s.autoSkipIntro)
    }
}
