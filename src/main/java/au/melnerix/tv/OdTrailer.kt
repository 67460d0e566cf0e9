/*
 * Pairs a trailer URL with its start offset in milliseconds.
 */
package au.melnerix.tv

data class OdTrailer(val startMs: Long, val url: String) {
    override fun hashCode(): Int = url.hashCode() * 31 + startMs.hashCode()

    override fun toString(): String = "OdTrailer(url=$url, startMs=$startMs)"
}
