package au.melnerix.tv

import androidx.media3.common.Tracks

/**
 * One audio choice, where index is the track's position within group.
 */
// An audio option of the settings modal: the Media3 group + index carrying the track, with the
// label and name it is shown under.
data class OdAudioOpt(
    val group: Tracks.Group,
    val index: Int,
    /** "<name> · <channels> · <codec>" — what the modal shows. */
    val label: String,
    /** The harmonised track name, e.g. "English" — for the HUD's simple readout. */
    val name: String,
    /** The resolved (canonical) language code, or null. */
    val language: String?,
    /** The language code resolved from the track's own format, or null. */
    val trackLanguage: String?,
    val selected: Boolean,
    /** Whether the decoder can play this track. */
    val supported: Boolean,
)
