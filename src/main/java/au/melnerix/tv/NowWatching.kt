package au.melnerix.tv

/** The channel and programme titles reported for the "live" and "retro" tiles while watching. */
@Volatile
var liveTitle: String? = null

@Volatile
var retroTitle: String? = null

// A held menu key's pause at a list edge (OdFocus.menuStep): when the hold reached the edge, and
// the last repeat seen; 0 when no hold is pausing.
var since = 0L
var last = 0L
