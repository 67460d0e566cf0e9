/*
 * Identifies an upcoming episode by season, episode number and an optional air date.
 */
package au.melnerix.tv

data class OdUpcoming(val airDate: String?, val season: Int, val episode: Int) {
    /**
     * A null airDate contributes zero to the hash.
     */
    override fun hashCode(): Int = (season * 31 + episode) * 31 + (airDate?.hashCode() ?: 0)

    override fun toString(): String = "OdUpcoming(season=$season, episode=$episode, airDate=$airDate)"
}
