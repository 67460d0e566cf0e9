package au.melnerix.tv.tv2

import au.melnerix.tv.OdPreviewSize
import au.melnerix.tv.OdStillWatching
import au.melnerix.tv.OdSubBackground
import au.melnerix.tv.OdSubSize

/**
 * With no arguments: the settings a profile starts with (what "Reset player & search settings" restores).
 * The player settings: subtitles, binge behaviour, in-player controls, hints and previews.
 */
data class Tv2PlayerSettings(
    // Subtitles
    val subtitleMode: Tv2SubtitleMode = Tv2SubtitleMode.FOREIGN_AUDIO,
    val subtitleLanguage: String = TV2_SUBTITLE_LANGUAGES[0].first,
    val audioLanguage: Tv2AudioLanguage = Tv2AudioLanguage.ENGLISH,
    val subtitleSize: OdSubSize = OdSubSize.Medium,
    val subtitleBackground: OdSubBackground = OdSubBackground.Shadow,
    // Binge
    val autoSkipIntro: Boolean = false,
    val autoSkipDelaySec: Int = AUTO_SKIP_DELAYS[0],
    val autoplayNext: Boolean = true,
    val upNextSeconds: Int = UP_NEXT_SECONDS.last(),
    val stillWatching: String = OdStillWatching.DEFAULT.id,
    // In the player
    val backHidesControls: Boolean = true,
    val controlsHideSec: Int = HIDE_SECONDS.last(),
    val seekStepSec: Int = 10,
    val quickSeekSec: Int = 15,
    val quickStart: Boolean = true,
    val brandIntro: Boolean = true,
    // Hints
    val showEndsAt: Boolean = true,
    // Previews
    val hoverPreviews: Boolean = true,
    val previewSound: Boolean = true,
    val previewSize: Int = OdPreviewSize.index,
    val kidsMysteryMusic: Boolean = true,
)

/** When subtitles come on by themselves: when the audio isn't in my language, always, or never. */
enum class Tv2SubtitleMode(val label: String) {
    FOREIGN_AUDIO("When it's not my language"),
    ALWAYS("Always"),
    OFF("Off"),
}

/** Which sound Premium titles start on: English where there is one, or the language the title was made in. */
enum class Tv2AudioLanguage(val label: String) {
    ENGLISH("English"),
    ORIGINAL("Original language"),
}
