/*
 * Pairs an IPTV channel with a match score and reason.
 */
package au.melnerix.tv

data class SportMatch(val channel: IptvChannel, val score: Int, val why: String)
