package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import au.melnerix.tv.tv2.TV2_SUBTITLE_LANGUAGES
import au.melnerix.tv.tv2.Tv2PlayerSettings
import au.melnerix.tv.tv2.Tv2SubtitleMode
import au.melnerix.tv.tv2.Tv2PlayerStore

// steps one subtitle setting (0 = mode, 1 = language, 2 = size, 3 = background) forward or back:
// loads the saved Tv2PlayerSettings, changes that one field and saves it back
internal object OdSubtitlePanel {
    // bumps after each change so readers of the saved settings refresh
    var version by mutableIntStateOf(0)
    val LANGUAGES = TV2_SUBTITLE_LANGUAGES.map { it.first }

    fun step(context: Context, key: String, setting: Int, forward: Boolean) {
        // Both stores are read once, and each branch writes back only its own field from that
        // snapshot.
        val player: Tv2PlayerSettings = Tv2PlayerStore.load(context, key)
        val look = OdFocus.loadLook(context, key)
        when (setting) {
            0 -> Tv2PlayerStore.save(context, key, player.copy(subtitleMode = stepFrom(Tv2SubtitleMode.values(), player.subtitleMode, forward)))
            1 -> {
                // indexOf gives -1 when the saved language is not in LANGUAGES.
                val index = LANGUAGES.indexOf(player.subtitleLanguage)
                Tv2PlayerStore.save(context, key, player.copy(subtitleLanguage = LANGUAGES[stepIndex(index, LANGUAGES.size, forward)]))
            }
            2 -> {   // size and background are also kept in the OdSubtitleLook
                val size = stepFrom(OdSubSize.values(), look.size, forward)
                OdFocus.saveLook(context, key, look.copy(size = size))
                // Writes the same value as the look so both stores agree.
                Tv2PlayerStore.save(context, key, player.copy(subtitleSize = size))
            }
            3 -> {
                val bg = stepFrom(OdSubBackground.values(), look.background, forward)
                OdFocus.saveLook(context, key, look.copy(background = bg))
                Tv2PlayerStore.save(context, key, player.copy(subtitleBackground = bg))
            }
        }
        // This also bumps when the setting matches no branch and nothing was saved.
        version++
    }
}

/** The index one step from [index] in a list of [size] (wrapping round); -1 steps forward to 0. */
internal fun stepIndex(index: Int, size: Int, forward: Boolean): Int =
    Math.floorMod(if (forward) index + 1 else index - 1, size)

/** The value one step from [current] in [values], wrapping round at either end. */
internal fun <T> stepFrom(values: Array<T>, current: T, forward: Boolean): T =
    values[stepIndex(values.indexOf(current), values.size, forward)]
