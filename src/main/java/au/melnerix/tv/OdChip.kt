package au.melnerix.tv

/** The chips under the player's bar: the current track, the alternative one, "Other…" (the panel) and the subtitle look. */
enum class OdChip { Current, Alternative, Other, Look }
