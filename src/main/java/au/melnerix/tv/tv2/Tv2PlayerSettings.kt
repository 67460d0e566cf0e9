package au.melnerix.tv.tv2

import au.melnerix.tv.OdSubBackground
import au.melnerix.tv.OdSubSize

/**
 * The player settings: subtitles, binge behaviour, in-player controls, hints and previews.
 */
data class Tv2PlayerSettings(
    // Subtitles
    val subtitleMode: Tv2SubtitleMode,
    val subtitleLanguage: String,
    val audioLanguage: Tv2AudioLanguage,
    val subtitleSize: OdSubSize,
    val subtitleBackground: OdSubBackground,
    // Binge
    val autoSkipIntro: Boolean,
    val autoSkipDelaySec: Int,
    val autoplayNext: Boolean,
    val upNextSeconds: Int,
    val stillWatching: String,
    // In the player
    val backHidesControls: Boolean,
    val controlsHideSec: Int,
    val seekStepSec: Int,
    val quickSeekSec: Int,
    val quickStart: Boolean,
    val brandIntro: Boolean,
    // Hints
    val showEndsAt: Boolean,
    // Previews
    val hoverPreviews: Boolean,
    val previewSound: Boolean,
    val previewSize: Int,
    val kidsMysteryMusic: Boolean,
)
