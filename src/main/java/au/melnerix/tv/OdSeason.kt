package au.melnerix.tv

/** A season and its episode count. */
data class OdSeason(val seasonNumber: Int, val episodeCount: Int, val name: String?, val year: String?) {
    /**
     * A null name falls back to the number: seasonNumber 2 gives "Season 2".
     */
    val label: String get() = name ?: "Season $seasonNumber"
}
