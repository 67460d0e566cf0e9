package au.melnerix.tv

/** The channel and programme titles reported for the "live" and "retro" tiles while watching. */
@Volatile
var liveTitle: String? = null

@Volatile
var retroTitle: String? = null
