package au.melnerix.tv

import androidx.media3.common.Tracks

/**
 * One audio choice, where index is the track's position within group.
 */
data class OdAudioOpt(
    val group: Tracks.Group,
    val index: Int,
    val label: String,
    val name: String,
    val language: String?,
    val trackLanguage: String?,
    val selected: Boolean,
    val supported: Boolean,
)
