/*
 * Holds a piece of text paired with start and end times in milliseconds.
 */
package au.melnerix.tv

data class OdCue(val startMs: Long, val endMs: Long, val text: String)
