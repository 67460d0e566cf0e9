/*
 * Groups a channel with its score, byName and len values; instances compare by identity, not by
 * fields.
 */
package au.melnerix.tv

class IptvLooseSearchHit(
    val ch: IptvChannel,
    val score: Double,
    val byName: Boolean,
    val len: Int,
)
