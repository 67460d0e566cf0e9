/*
 * Immutable reminder state for one item, with optional season and episode.
 */
package au.melnerix.tv

data class OdReminder(val item: OdItem, val out:Boolean, val season: Int?, val episode: Int?, val announced: Boolean, val seen: Boolean)
