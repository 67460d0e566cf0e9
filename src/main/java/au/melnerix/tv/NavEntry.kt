package au.melnerix.tv

/**
 * One focus-navigation node: its target on each side, by entry id
 * (null = the side doesn't move focus).
 */
data class NavEntry(val up: Int? = null, val down: Int? = null, val left: Int? = null, val right: Int? = null)
