package au.melnerix.tv

/** Where focus is among the player's controls: the top icons, the play bar, the skip button or the chips. */
enum class OdZone { Play, Top, Chips, Skip }
