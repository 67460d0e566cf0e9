/*
 * Defines the choice lists, labels and setting definitions for the advanced settings screen, plus
 * small text and language helpers. Each Tv2SettingDef pairs a key, section, title, description and
 * label list with a reader and a writer. The reader turns Tv2PlayerSettings into the selected
 * label index. The writer returns a copy of the settings with a chosen index applied, and
 * getOrElse sends an out-of-range index to a fixed default. Labels are built once from the same
 * step lists the writers index into, so positions line up; auto-skip is shifted by its leading
 * Off.
 */
package au.melnerix.tv.tv2

import au.melnerix.tv.OdFocus
import au.melnerix.tv.OdPreviewSize
import au.melnerix.tv.OdStillWatching
import au.melnerix.tv.OdSubBackground
import au.melnerix.tv.OdSubSize
import java.util.Locale
import kotlin.math.abs

/**
 * The order here sets the label order and the index the subtitle-language setting reads and
 * writes. Entry 0 is the fallback both ways.
 */
internal val TV2_SUBTITLE_LANGUAGES = listOf(
    "eng" to "English",
    "spa" to "Spanish",
    "fre" to "French",
    "ger" to "German",
    "ita" to "Italian",
    "por" to "Portuguese",
    "gre" to "Greek",
    "lit" to "Lithuanian"
)

/** Subtitle language code -> every code a track may use for the same language. */
internal val LANGUAGE_ALIASES = mapOf(
    "eng" to setOf("eng", "en"),
    "spa" to setOf("spa", "es"),
    "fre" to setOf("fre", "fra", "fr"),
    "ger" to setOf("ger", "deu", "de"),
    "ita" to setOf("ita", "it"),
    "por" to setOf("por", "pt"),
    "gre" to setOf("gre", "ell", "el"),
    "lit" to setOf("lit", "lt")
)

/**
 * Index 0 is On and index 1 is Off, which matches toIndex and every writer's set == 0 check.
 */
internal val ON_OFF = listOf("On", "Off")

/**
 * Values are seconds, where 0 means skip at once. The auto-skip writer reads this list at choice
 * index minus one, because its labels start with Off.
 */
internal val AUTO_SKIP_DELAYS = listOf(0, 3, 5, 10)
internal val UP_NEXT_SECONDS = listOf(10, 15, 20, 30)
internal val HIDE_SECONDS = listOf(3, 4, 6, 10)
internal val SEEK_STEPS = listOf(5, 10, 15, 30)

/**
 * These sections go between the two fixed leading sections and Premium in ALL_SECTIONS.
 */
internal val TV2_ADVANCED_SECTIONS = listOf("Player")

private val ALL_SECTIONS: List<String> =
    listOf("Playback", "Subtitles & audio") + TV2_ADVANCED_SECTIONS + listOf("Premium")

/**
 * One label per CHOICES entry, in the same order, so a label's index is its choice's index. Idle
 * time is cut to whole minutes by integer division and shown in hours only when it divides evenly.
 * For example, 7_200_000 ms gives 120 minutes, shown as "After 2h", while 5_400_000 ms gives 90
 * minutes, shown as "After 90m".
 */
private val stillWatchingLabels = OdStillWatching.CHOICES.map { currentChoice ->
    when (currentChoice) {
        OdStillWatching.Never -> "Never ask"
        is OdStillWatching.Episodes ->
            if (currentChoice.count == 1) "After 1 episode" else "After ${currentChoice.count} episodes"
        is OdStillWatching.Idle -> {
            val minutes = currentChoice.ms / 60_000
            if (minutes % 60 == 0L) "After ${minutes / 60}h with no button pressed"
            else "After ${minutes}m with no button pressed"
        }
    }
}

/**
 * There are five labels for four delays. Index 0 is Off, and index i+1 labels AUTO_SKIP_DELAYS[i],
 * with a delay of 0 shown as "Instantly".
 */
private val autoSkipLabels = listOf("Off") + AUTO_SKIP_DELAYS.map { seconds ->
    if (seconds == 0) "Instantly" else "After ${seconds}s"
}

private val upNextLabels = UP_NEXT_SECONDS.map { "${it}s" }
private val seekStepLabels = SEEK_STEPS.map { "${it}s" }
private val hideLabels = HIDE_SECONDS.map { "${it}s" }

/**
 * Labels follow enum declaration order, which is why the matching readers return ordinal.
 */
private val subtitleModeLabels = Tv2SubtitleMode.values().map { currentMode -> currentMode.label }

private val subtitleLanguageLabels = TV2_SUBTITLE_LANGUAGES.map { (_, label) -> label }

private val audioLanguageLabels = Tv2AudioLanguage.values().map { currentLanguage ->
    currentLanguage.label
}
private val subSizeLabels = OdSubSize.values().map { currentSize -> currentSize.label }

private val subBackgroundLabels = OdSubBackground.values().map { currentBackground ->
    currentBackground.label
}

/**
 * Rows for any setting listed here appear in the order given. The readers must return indices into
 * the def's own label list.
 */
private val tv2SettingDefs = listOf<Tv2SettingDef<String, Tv2PlayerSettings>>(
    Tv2SettingDef("autoplayNext", "Playback", "Autoplay next episode",
        "Starts the next episode when the Up Next countdown runs out.", ON_OFF,
        { current -> current.autoplayNext.toIndex() },
        { client, set -> client.copy(autoplayNext = set == 0) }),
    Tv2SettingDef("stillWatching", "Playback", "Ask if you're still watching",
        "Before the next episode starts on its own, check someone's still there - if no one answers it stays paused, so the TV can go to sleep.",
        stillWatchingLabels,
        { current -> OdStillWatching.CHOICES.indexOfFirst { it.id == OdFocus.parse(current.stillWatching).id } },
        { client, set -> client.copy(stillWatching = OdStillWatching.CHOICES.getOrElse(set) { OdStillWatching.Never }.id) }),
    Tv2SettingDef("autoSkip", "Playback", "Skip intros automatically",
        "Off shows the Skip Intro button. Otherwise it skips by itself - straight away, or after a countdown you can cancel with Back.",
        autoSkipLabels,
        { current -> if (!current.autoSkipIntro) 0 else 1 + current.autoSkipDelaySec.stepIndex(AUTO_SKIP_DELAYS) },
        { client, set -> client.copy(autoSkipIntro = set > 0, autoSkipDelaySec = AUTO_SKIP_DELAYS.getOrElse(set - 1) { 0 }) }),
    Tv2SettingDef("upNextSeconds", "Playback", "Up Next countdown",
        "How early the Up Next card appears before an episode ends.", upNextLabels,
        { current -> current.upNextSeconds.stepIndex(UP_NEXT_SECONDS) },
        { client, set -> client.copy(upNextSeconds = UP_NEXT_SECONDS.getOrElse(set) { 30 }) }),
    Tv2SettingDef("brandIntro", "Playback", "ORBELLA intro before titles",
        "The animated ORBELLA logo when a title starts from the beginning.", ON_OFF,
        { current -> current.brandIntro.toIndex() },
        { client, set -> client.copy(brandIntro = set == 0) }),
    Tv2SettingDef("hoverPreviews", "Playback", "Preview clips while browsing",
        "Rest on a title for a couple of seconds and a scene from it plays, like Netflix.", ON_OFF,
        { current -> current.hoverPreviews.toIndex() },
        { client, set -> client.copy(hoverPreviews = set == 0) }),
    Tv2SettingDef("previewSound", "Playback", "Preview sound",
        "Play previews with their sound, or silently.", ON_OFF,
        { current -> current.previewSound.toIndex() },
        { client, set -> client.copy(previewSound = set == 0) }),
    Tv2SettingDef("subsMode", "Subtitles & audio", "Show subtitles",
        "When subtitles come on by themselves, in your subtitle language. Off never turns them on - only a film's own \"foreign parts only\" lines still show, as they're part of the film.",
        subtitleModeLabels,
        { current -> current.subtitleMode.ordinal },
        { client, set -> client.copy(subtitleMode = Tv2SubtitleMode.values().getOrElse(set) { Tv2SubtitleMode.FOREIGN_AUDIO }) }),
    Tv2SettingDef("subsLanguage", "Subtitles & audio", "Subtitle language",
        "Your language: the subtitles that come on, and what \"not in my language\" means.",
        subtitleLanguageLabels,
        { current -> TV2_SUBTITLE_LANGUAGES.indexOfFirst { it.first == current.subtitleLanguage }.coerceAtLeast(0) },
        { client, set -> client.copy(subtitleLanguage = TV2_SUBTITLE_LANGUAGES.getOrElse(set) { TV2_SUBTITLE_LANGUAGES[0] }.first) }),
    Tv2SettingDef("audioLanguage", "Subtitles & audio", "Audio language",
        "Which sound Premium titles start on: English where there is one, or the language the title was made in.",
        audioLanguageLabels,
        { current -> current.audioLanguage.ordinal },
        { client, set -> client.copy(audioLanguage = Tv2AudioLanguage.values().getOrElse(set) { Tv2AudioLanguage.ORIGINAL }) }),
    Tv2SettingDef("subsSize", "Subtitles & audio", "Subtitle size",
        "How big subtitles are drawn.", subSizeLabels,
        { current -> current.subtitleSize.ordinal },
        { client, set -> client.copy(subtitleSize = OdSubSize.values().getOrElse(set) { OdSubSize.Medium }) }),
    Tv2SettingDef("subsBackground", "Subtitles & audio", "Subtitle style",
        "Drop shadow, a box behind them, yellow, or plain text.", subBackgroundLabels,
        { current -> current.subtitleBackground.ordinal },
        { client, set -> client.copy(subtitleBackground = OdSubBackground.values().getOrElse(set) { OdSubBackground.Shadow }) }),
    Tv2SettingDef("quickStart", "Player", "Quick start (Premium)",
        "Starts on a lighter stream so the picture comes up sooner, then moves up to full quality by itself a minute or so in - loaded in the background first, so the switch is near instant.",
        ON_OFF,
        { current -> current.quickStart.toIndex() },
        { client, set -> client.copy(quickStart = set == 0) }),
    Tv2SettingDef("quickSeek", "Player", "Seek step while watching",
        "Left / Right with the controls hidden - only the time shows while it jumps. Hold to go faster.",
        seekStepLabels,
        { current -> current.quickSeekSec.seekStepIndex() },
        { client, set -> client.copy(quickSeekSec = SEEK_STEPS.getOrElse(set) { 15 }) }),
    Tv2SettingDef("seekStep", "Player", "Seek step with controls up",
        "Left / Right on the progress bar, and the rewind and forward buttons. Hold to go faster.",
        seekStepLabels,
        { current -> current.seekStepSec.seekStepIndex() },
        { client, set -> client.copy(seekStepSec = SEEK_STEPS.getOrElse(set) { 10 }) }),
    Tv2SettingDef("hideAfter", "Player", "Hide controls after",
        "How long the controls stay up after your last button press.", hideLabels,
        { current -> current.controlsHideSec.stepIndex(HIDE_SECONDS) },
        { client, set -> client.copy(controlsHideSec = HIDE_SECONDS.getOrElse(set) { 10 }) }),
    Tv2SettingDef("backHides", "Player", "Back hides the controls first",
        "With the controls showing, Back puts them away instead of leaving the player. Press Back again to leave.",
        ON_OFF,
        { current -> current.backHidesControls.toIndex() },
        { client, set -> client.copy(backHidesControls = set == 0) }),
    Tv2SettingDef("endsAt", "Player", "Show \"Ends at\" time",
        "The finish time above the progress bar.", ON_OFF,
        { current -> current.showEndsAt.toIndex() },
        { client, set -> client.copy(showEndsAt = set == 0) }),
    Tv2SettingDef("previewSize", "Premium", "Preview size",
        "How big Premium's rows are, and the preview playing in them. Large makes the preview half the width of the screen.",
        OdPreviewSize.LABELS,
        { current -> current.previewSize },
        { client, set -> client.copy(previewSize = if (set in OdPreviewSize.LABELS.indices) set else OdPreviewSize.LABELS.indexOf("Large")) }),
    Tv2SettingDef("kidsMysteryMusic", "Premium", "Kids mystery music",
        "In Premium's Kids mode, a little magical tune plays softly while the mystery \"?\" is picked out.",
        ON_OFF,
        { current -> current.kidsMysteryMusic.toIndex() },
        { client, set -> client.copy(kidsMysteryMusic = set == 0) }),
)

/** "On" is the first choice of [ON_OFF], "Off" the second. */
private fun Boolean.toIndex(): Int = if (this) 0 else 1

/** Index of this value in [values], or of the closest one when it isn't listed. */
private fun Int.stepIndex(values: List<Int>): Int {
    // An exact match wins before any distance is measured.
    val exact = values.indexOf(this).takeIf { it >= 0 }
    if (exact != null) return exact
    // An empty list gives 0. On equal distances, minByOrNull keeps the earlier index, so 4 between
    // 3 and 5 maps to the 3.
    val nearest = values.indices.minByOrNull { index -> abs(values[index] - this) } ?: return 0
    // If the nearest step is 0 but the value isn't, index 0 is returned.
    return nearest.takeIf { values[it] != 0 || this == 0 } ?: 0
}

/**
 * Unlike stepIndex, this does no nearest search. Any value not in SEEK_STEPS maps to the index of
 * 15, so 25 gives index 2 even though 30 is closer.
 */
private fun Int.seekStepIndex(): Int {
    val exact = SEEK_STEPS.indexOf(this)
    return if (exact >= 0) exact else SEEK_STEPS.indexOf(15)
}

internal val TV2_SETTING_DEFS = tv2SettingDefs

/**
 * Leading and trailing whitespace and letter case are ignored when comparing with the fixed name.
 */
internal fun isNatalie(displayName: String): Boolean =
    displayName.trim().equals("jordan", ignoreCase = true)

/**
 * Lowercasing with Locale.ROOT keeps results the same whatever the device language. Replacing
 * after lowercasing means "Grey Colour" and "gray color" both become "gray color".
 */
internal fun searchText(value: String): String =
    value.lowercase(Locale.ROOT).replace("colour", "color").replace("grey", "gray")

/**
 * Region suffixes are dropped, so "en-US" checked against "eng" becomes "en" and matches through
 * LANGUAGE_ALIASES. A null value never matches. A code with no alias entry matches only itself.
 */
internal fun tv2LanguageMatches(value: String?, code: String): Boolean {
    val first = value?.lowercase(Locale.ROOT)?.trim()?.substringBefore('-') ?: return false
    return (LANGUAGE_ALIASES[code] ?: setOf(code)).contains(first)
}

/**
 * setOf keeps insertion order, so the first two-letter alias is fixed: "fre" gives "fr". A code
 * with no such alias is cut to its first two letters, so "jpn" gives "jp".
 */
internal fun tv2TwoLetterLanguage(code: String): String =
    (LANGUAGE_ALIASES[code] ?: setOf(code)).firstOrNull { it.length == 2 } ?: code.take(2)
