/*
 * Holds one text track from a Media3 track group; isEnglish accepts an "en"-prefixed language or a
 * label containing "english", ignoring case.
 */
package au.melnerix.tv

import androidx.media3.common.Tracks

data class OdTextTrack(val group: Tracks.Group, val index: Int, val label: String,
                       val language: String?, val forced: Boolean, val online: Boolean,
                       val selected: Boolean) {
    val isEnglish: Boolean get() = language?.startsWith("en", true) == true || label.contains("english", true)
}
