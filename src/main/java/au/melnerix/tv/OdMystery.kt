package au.melnerix.tv

/** What the player is showing: the current mystery item, and whether it has landed.
 *  One immutable value, so the item and its landed flag always change together. */
data class OdMystery(val showing: OdItem?, val landed: Boolean)
