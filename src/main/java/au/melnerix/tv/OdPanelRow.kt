package au.melnerix.tv

/** Row model for the panel. [focusable] is false for header and note rows. */
sealed class OdPanelRow(val focusable: Boolean) {
    /**
     * Header and Note rows are fixed as non-focusable by their constructor argument.
     */
    data class Header(val text: String, val value: String? = null) : OdPanelRow(false)
    data class Note(val text: String) : OdPanelRow(false)
    data class Audio(val opt: OdAudioOpt) : OdPanelRow(true)
    data class Sub(val track: OdTextTrack?) : OdPanelRow(true)
    object Earlier : OdPanelRow(true)
    object Later : OdPanelRow(true)
    object SyncToLine : OdPanelRow(true)
    object ResetTiming : OdPanelRow(true)
    object NextVersion : OdPanelRow(true)
    object SleepTimer : OdPanelRow(true)
    data class Line(val cue: OdCue) : OdPanelRow(true)
}
