package au.melnerix.tv

/** One page of a category's titles from one [source] (the media type, "movie" or "tv"). */
internal data class OdCatalogPage(val source: String, val page: Int, val items: List<OdItem>)

/** Category pages fetched from the catalogue's discover listing. */
internal object OdCatalog {
    /** Fetches [page] of [category] for [source]; a failure is thrown to the caller. */
    suspend fun fetchPage(source: String, category: OdCategory, page: Int): OdCatalogPage {
        val genreId = if (source == "tv") category.tvGenreId else category.movieGenreId
        return OdCatalogPage(source, page, discover(source, genreId, page).map { it.toOdItem() })
    }
}
