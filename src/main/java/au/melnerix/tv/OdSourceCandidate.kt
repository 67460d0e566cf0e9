/*
 * Holds one source's URL, its label and an optional scrub key.
 */
package au.melnerix.tv

data class OdSourceCandidate(val url: String, val label: String, val scrubKey: String?)
