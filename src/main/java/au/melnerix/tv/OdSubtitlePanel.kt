package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import au.melnerix.tv.tv2.TV2_SUBTITLE_LANGUAGES
import au.melnerix.tv.tv2.Tv2PlayerSettings
import au.melnerix.tv.tv2.Tv2SubtitleMode
import coil.util._Bitmaps

// steps one subtitle setting (0 = mode, 1 = language, 2 = size, 3 = background) forward or back:
// loads the saved Tv2PlayerSettings, changes that one field and saves it back
internal object OdSubtitlePanel {
    // bumps after each change so readers of the saved settings refresh
    var version by mutableIntStateOf(0)
    val LANGUAGES = TV2_SUBTITLE_LANGUAGES.map { it.first }

    fun step(context: Context, key: String, setting: Int, forward: Boolean) {
        // Both stores are read once, and each branch writes back only its own field from that
        // snapshot.
        val player: Tv2PlayerSettings = _Bitmaps.load(context, key)
        val look = OdFocus.loadLook(context, key)
        when (setting) {
            0 -> _Bitmaps.save(context, key, player.copy(subtitleMode = stepFrom(Tv2SubtitleMode.values(), player.subtitleMode, forward)))
            1 -> {
                // indexOf gives -1 when the saved language is not in LANGUAGES.
                val index = LANGUAGES.indexOf(player.subtitleLanguage)
                _Bitmaps.save(context, key, player.copy(subtitleLanguage = LANGUAGES[stepIndex(index, LANGUAGES.size, forward)]))
            }
            2 -> {   // size and background are also kept in the OdSubtitleLook
                val size = stepFrom(OdSubSize.values(), look.size, forward)
                OdFocus.saveLook(context, key, look.copy(size = size))
                // Writes the same value as the look so both stores agree.
                _Bitmaps.save(context, key, player.copy(subtitleScale = size))
            }
            3 -> {
                val bg = stepFrom(OdSubBackground.values(), look.background, forward)
                OdFocus.saveLook(context, key, look.copy(background = bg))
                _Bitmaps.save(context, key, player.copy(subtitleBackground = bg))
            }
        }
        // This also bumps when the setting matches no branch and nothing was saved.
        version++
    }
}
