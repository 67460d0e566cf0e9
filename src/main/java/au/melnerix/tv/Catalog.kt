package au.melnerix.tv

import au.melnerix.tv.OdFocus.odOptText
import org.json.JSONObject

/*
 * The Premium catalogue calls (genres, discover, the Vault's services and their titles) on the
 * config backend under `/api/ondemand/catalog`; failures surface as [CatalogException].
 */

/** A streaming service of the Vault ("Rentals/Purchases"), addressed by its slug. */
data class CatalogService(val slug: String, val name: String, val logoPath: String?)

/** A catalogue title as the catalogue calls list it. */
data class CatalogItem(
    val tmdbId: Int,
    val mediaType: String,
    val title: String,
    val year: String?,
    val posterPath: String?,
    val backdropPath: String?,
    val overview: String,
) {
    fun toOdItem(): OdItem = OdItem(tmdbId, mediaType, title, year, posterPath, backdropPath, overview)
}

/** A TMDB genre id and its name. */
data class CatalogGenre(val id: Int, val name: String)

private suspend fun catalogGet(path: String): JSONObject =
    ConfigHttp.request(method = "GET", path = "/api/ondemand/catalog$path", onMissing = ::CatalogException)

private fun catalogItems(json: JSONObject): List<CatalogItem> {
    val arr = json.optJSONArray("items") ?: return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val tmdbId = o.optInt("tmdbId", 0).takeIf { it > 0 } ?: return@mapNotNull null
        CatalogItem(
            tmdbId,
            odOptText(o, "mediaType") ?: return@mapNotNull null,
            o.optString("title", ""),
            odOptText(o, "year"),
            odOptText(o, "posterPath"),
            odOptText(o, "backdropPath"),
            o.optString("overview", ""),
        )
    }
}

/** The genres of [type] ("movie" or "tv"). */
suspend fun genres(type: String): List<CatalogGenre> {
    val arr = catalogGet("/genres?type=" + ConfigHttp.enc(type)).optJSONArray("genres") ?: return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        CatalogGenre(o.optInt("id"), o.optString("name", "")).takeIf { it.name.isNotBlank() }
    }
}

/** One page of popular titles of [type], of one genre when [genreId] is given. */
suspend fun discover(type: String, genreId: Int?, page: Int): List<CatalogItem> =
    catalogItems(catalogGet("/discover?type=" + ConfigHttp.enc(type) + (genreId?.let { "&genre=$it" } ?: "") + "&page=$page"))

/** The user's services listed in the Vault. */
suspend fun services(): List<CatalogService> {
    val arr = catalogGet("/services").optJSONArray("services") ?: return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        CatalogService(odOptText(o, "slug") ?: return@mapNotNull null, o.optString("name", ""), odOptText(o, "logoPath"))
    }
}

/** One page (from 1) of a service's titles, of [type] when given; both callers pass [full] true. */
suspend fun serviceItems(slug: String, type: String?, page: Int, full: Boolean): List<CatalogItem> =
    catalogItems(catalogGet("/services/" + ConfigHttp.enc(slug) + "?page=$page" +
        (type?.let { "&type=" + ConfigHttp.enc(it) } ?: "") + (if (full) "&full=1" else "")))
