/*
 * Implements a one-argument function whose behaviour is chosen by classId, so one class can serve
 * as many separate callbacks. Each branch casts its argument to the type it expects, so a wrong
 * argument type throws ClassCastException. The branches wrap a message in an IOException, keep
 * non-comment lines, span a grid item across the full line, draw scanlines, or turn one
 * Tv2PlayerSettings field into a zero-based option index. Boolean settings map true to 0 and false
 * to 1, and most list lookups fall back to 0 when the stored value is not among the choices.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import au.melnerix.tv.tv2.AUTO_SKIP_DELAYS
import au.melnerix.tv.tv2.AvatarChoice
import au.melnerix.tv.tv2.HIDE_SECONDS
import au.melnerix.tv.tv2.SEEK_STEPS
import au.melnerix.tv.tv2.TV2_SUBTITLE_LANGUAGES
import au.melnerix.tv.tv2.Tv2AudioLanguage
import au.melnerix.tv.tv2.Tv2PlayerSettings
import au.melnerix.tv.tv2.Tv2SubtitleMode
import au.melnerix.tv.tv2.UP_NEXT_SECONDS

import java.io.IOException

/**
 * Small lambdas, selected by [classId].
 */
class YouTubeRowLambda(val classId: Int) : (Any?) -> Any? {
    override fun invoke(obj: Any?): Any? {
        // An id with no branch returns whether the argument is null. Branches 5 and 7 only check
        // the argument's type and return Unit.
        return when (classId) {
            0 -> IOException(obj as String)
            1 -> {
                val line = obj as String
                // Non-empty lines that are not comments.
                line.length > 0 && !line.startsWith("#")
            }
            2 -> IOException(obj as String)
            3 -> IOException(obj as String)
            4 -> IOException(obj as String)
            5 -> {
                obj as Tv2PlayerSettings
                Unit
            }
            // Returning maxLineSpan makes the item take every column of its row.
            6 -> GridItemSpan((obj as LazyGridItemSpanScope).maxLineSpan)
            7 -> {
                obj as AvatarChoice
                Unit
            }
            8 -> {
                val scope = obj as DrawScope
                // Horizontal scanlines every 4px across the whole canvas.
                var y = 0f
                // The loop stops before the height. With a height of 10, lines are drawn at y = 0,
                // 4 and 8.
                while (y < scope.size.height) {
                    scope.drawLine(
                        Color.Black.copy(alpha = 0.18f),
                        Offset(0f, y),
                        Offset(scope.size.width, y),
                        strokeWidth = 1f,
                    )
                    y += 4f
                }
                Unit
            }
            // True gives option 0 and false gives option 1, the same order as the other toggle
            // branches below.
            9 -> if ((obj as Tv2PlayerSettings).autoplayNext) 0 else 1
            // Gives the value's position among the enum's values. Unlike the list lookups below,
            // it has no fallback to 0.
            10 -> OdSubSize.values().indexOf((obj as Tv2PlayerSettings).subtitleSize)
            11 -> OdSubBackground.values().indexOf((obj as Tv2PlayerSettings).subtitleBackground)
            12 -> if ((obj as Tv2PlayerSettings).quickStart) 0 else 1
            13 -> {
                // A quick-seek value that is not in SEEK_STEPS falls back to the first step
                // instead of -1.
                val index = SEEK_STEPS.indexOf((obj as Tv2PlayerSettings).quickSeekSec)
                if (index >= 0) index else 0
            }
            14 -> if ((obj as Tv2PlayerSettings).hoverPreviews) 0 else 1
            15 -> {
                val index = SEEK_STEPS.indexOf((obj as Tv2PlayerSettings).seekStepSec)
                if (index >= 0) index else 0
            }
            16 -> {
                val settings = obj as Tv2PlayerSettings
                // The stored setting is passed through OdFocus.parse first, so the match is made
                // on the parsed id, not the raw stored value.
                val index = OdStillWatching.CHOICES.indexOfFirst { it.id == OdFocus.parse(settings.stillWatching).id }
                if (index >= 0) index else 0
            }
            17 -> {
                val index = HIDE_SECONDS.indexOf((obj as Tv2PlayerSettings).controlsHideSec)
                if (index >= 0) index else 0
            }
            18 -> if ((obj as Tv2PlayerSettings).backHidesControls) 0 else 1
            19 -> if ((obj as Tv2PlayerSettings).showEndsAt) 0 else 1
            // Clamps the stored size into the label range. For example, 7 with three labels gives
            // 2.
            20 -> (obj as Tv2PlayerSettings).previewSize.coerceIn(0, OdPreviewSize.LABELS.lastIndex)
            21 -> if ((obj as Tv2PlayerSettings).kidsMysteryMusic) 0 else 1
            22 -> {
                val settings = obj as Tv2PlayerSettings
                // 0 means off; otherwise 1 + the index of the delay.
                if (settings.autoSkipIntro) {
                    // With auto-skip on and the delay at index 2, this returns 3. A delay that is
                    // not listed returns 1.
                    val index = AUTO_SKIP_DELAYS.indexOf(settings.autoSkipDelaySec)
                    (if (index >= 0) index else 0) + 1
                } else {
                    0
                }
            }
            23 -> {
                val index = UP_NEXT_SECONDS.indexOf((obj as Tv2PlayerSettings).upNextSeconds)
                if (index >= 0) index else 0
            }
            24 -> if ((obj as Tv2PlayerSettings).brandIntro) 0 else 1
            25 -> if ((obj as Tv2PlayerSettings).previewSound) 0 else 1
            26 -> Tv2SubtitleMode.values().indexOf((obj as Tv2PlayerSettings).subtitleMode)
            27 -> {
                val settings = obj as Tv2PlayerSettings
                // Matches on the first element of each language pair.
                val index = TV2_SUBTITLE_LANGUAGES.indexOfFirst { it.first == settings.subtitleLanguage }
                if (index >= 0) index else 0
            }
            28 -> Tv2AudioLanguage.values().indexOf((obj as Tv2PlayerSettings).audioLanguage)
            else -> obj == null
        }
    }
}
