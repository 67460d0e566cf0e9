/*
 * Replays an OdAudioSubtitlesPanel call with the rows, current index, title, labels and modifier
 * captured at construction, so the panel can be composed again from a Composer alone.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class OdAudioSubtitlesPanelContent(
    val rows: List<*>,
    val current: Int,
    val title: String,
    val allLabel: String,
    val autoLabel: String,
    val noneLabel: String,
    val modifier: Modifier,
    changed: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, ignored: Int) {
        // The changed value given to the constructor is not stored; the flags are rebuilt from
        // updateChangedFlags(1) on each call, and invoke's int argument is unused.
        val changedFlags: Int = updateChangedFlags(1)
        OdAudioSubtitlesPanel(rows, current, title, allLabel, autoLabel, noneLabel, modifier, composer, changedFlags)
    }
}
