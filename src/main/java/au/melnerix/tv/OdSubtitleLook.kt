package au.melnerix.tv

// subtitle style (size, background), saved and loaded through OdFocus
data class OdSubtitleLook(val size: OdSubSize, val background: OdSubBackground)
