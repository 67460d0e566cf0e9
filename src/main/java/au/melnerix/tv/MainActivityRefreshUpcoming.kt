package au.melnerix.tv

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun MainActivity.refreshUpcomingBody(
    rows: Boolean,
    prefs: HomePrefs,
    userId: String,
): Unit = coroutineScope {
    val showcaseMyList = prefs.showcaseMyList
    val showcaseNew = prefs.showcaseNew

    // My List titles now out, and the reminders (out or still to come).
    val backlogH = async { OnDemandClient.outNow(userId) }
    val retryH = async { OnDemandClient.reminders(userId) }
    if (rows) {
        // rows mode: the home feed supplies the hero and shelf items
        val homeH = async { findOdHome(userId) }
        // The YouTube row's state (MainActivityRedeemCode) loads on its own and never blocks the row refresh.
        launch { loadYoutubeState(userId) }
        val comingH = async { loadComingByChannel(prefs) }
        val failed = backlogH.await()
        val rem = retryH.await()
        val fromMine = rem.filter { it.out }.map { it.item }
        val myIn = (failed + fromMine).filter { it.odAvailableNow() }
        val home = homeH.await()
        // dedup by (mediaType, tmdbId) across hero and shelves
        val hero = home?.hero.orEmpty()
        val shelves = home?.shelves.orEmpty()
            .filter { it.kind != "continue" && !it.comingSoon }
            .map { sh -> sh.items.filter { it.odAvailableNow() && (it.backdropPath != null || it.posterPath != null) } }
            .filter { it.isNotEmpty() }.take(6)
        val seen = LinkedHashMap<Pair<String?, Int?>, OdItem>()
        hero.filter { it.odAvailableNow() }.forEach { seen.putIfAbsent(it.mediaType to it.tmdbId, it) }
        val n = 20
        var c = 0
        // round-robin over the shelves, one column at a time
        while (seen.size < n && shelves.isNotEmpty() && shelves.any { c < it.size }) {
            shelves.forEach { shelves ->
                val it = shelves.getOrNull(c)
                if (it != null && seen.size < n) seen.putIfAbsent(it.mediaType to it.tmdbId, it)
            }; c++
        }
        val snapshot = seen.values.take(n)
        comingState.value = comingH.await().take(n)
        // An empty snapshot keeps the previous list unless that list is already empty.
        if (snapshot.isNotEmpty() || recommendedState.value.isEmpty()) recommendedState.value = snapshot
        // hero showcase; the nonce changes every six hours
        val shelfPools = home?.shelves.orEmpty()
            .filter { it.kind != "continue" && !it.comingSoon }
            .map { it to it.items.showcaseHeroUsable() }
            .filter { it.second.isNotEmpty() }
        // 6 * 3_600_000 is 21,600,000 ms, so every call within the same window gets the same nonce
        // and the same picks.
        val nonce = (System.currentTimeMillis() / (6 * 3_600_000L)).toInt()
        val showcase = LinkedHashMap<Pair<String?, Int?>, OdItem>()
        showcaseHeroTake(showcase, myIn.showcaseHeroUsable().firstOrNull(), "New to watch")
        showcaseHeroFrom(shelfPools, nonce, showcase, "Recommended for you", 0)
        showcaseHeroFrom(shelfPools, nonce, showcase, "New movies", 0)
        showcaseHeroFrom(shelfPools, nonce, showcase, "Just added", 0)
        showcaseHeroFrom(shelfPools, nonce, showcase, "Top rated", 0)
        var rank = 1
        // This adds at most 5 heroes and tries ranks 1 to 11. Top rated is tried only when
        // Recommended added nothing at that rank.
        while (showcase.size < 5 && rank < 12) {
            val before = showcase.size
            showcaseHeroFrom(shelfPools, nonce, showcase, "Recommended for you", rank)
            if (showcase.size == before) showcaseHeroFrom(shelfPools, nonce, showcase, "Top rated", rank)
            rank++
        }
        var hero5 = showcase.values.toList()
        if (hero5.isEmpty()) hero5 = snapshot.take(5).map { it.copy(section = "Recommended for you") }
        // An empty result never replaces existing heroes.
        if (hero5.isEmpty() && upcomingState.value.isNotEmpty()) return@coroutineScope
        upcomingState.value = hero5
        return@coroutineScope
    }
    val recH = async {
        MelnerixTvHelpers.all(this@refreshUpcomingBody, userId)
            .map { OdItem(it.tmdbId, it.mediaType, it.title, null, it.posterPath, null, "") }
    }
    val comingH = async { loadComingByShowcase(prefs) }
    val reminders = retryH.await()
    val backlog = backlogH.await()
    val newItems = backlog +
        (if (showcaseNew) reminders.filter { it.out }.map { it.item } else emptyList())
    val new = recH.await()
    val myList = if (showcaseMyList) new else emptyList()
    val mine = newItems.map { it.copy(section = "NEW TO WATCH") } +
        (
            myList +
                (if (showcaseMyList) reminders.filter { !it.out }.map { it.item } else emptyList())
            ).filter { it.posterPath != null || it.backdropPath != null }
            .map { it.copy(section = "MY LIST") }
    val comingRows = comingH.await().map { it.copy(section = "COMING SOON") }
    val fresh = mine +
        comingRows
    // Never publish an empty list over existing entries, unless every
    // showcase option is off.
    val canClear = !showcaseNew && !showcaseMyList && !prefs.showcaseComing
    if (fresh.isNotEmpty() || canClear || upcomingState.value.isEmpty()) {
        // distinctBy keeps the first occurrence, so NEW TO WATCH wins over MY LIST, which wins
        // over COMING SOON.
        upcomingState.value = fresh.distinctBy { it.mediaType to it.tmdbId }
            .take(24)
    }
}

/** Out by today: a title without a release date counts as out. */
internal fun OdItem.odAvailableNow(): Boolean =
    releaseDate.let { it == null || it <= java.time.LocalDate.now().toString() }

/** The titles the hero can show: out now, with a backdrop for its picture. */
internal fun List<OdItem>.showcaseHeroUsable(): List<OdItem> =
    filter { it.odAvailableNow() && it.backdropPath != null }

/** Adds [item] to the hero under [section], unless it is null or already there. */
internal fun showcaseHeroTake(showcase: LinkedHashMap<Pair<String?, Int?>, OdItem>, item: OdItem?, section: String) {
    if (item != null) showcase.putIfAbsent(item.mediaType to item.tmdbId, item.copy(section = section))
}

/**
 * Adds the [rank]th pick of the shelf [section] stands for (Recommended: the "Because you watched"
 * recs, New movies: movies, Just added: new, Top rated: trending), shifted by [nonce] so each
 * six-hour window picks its own titles.
 */
internal fun showcaseHeroFrom(
    pools: List<Pair<OdShelf, List<OdItem>>>, nonce: Int,
    showcase: LinkedHashMap<Pair<String?, Int?>, OdItem>, section: String, rank: Int,
) {
    val kind = when (section) { "Recommended for you" -> "recs"; "New movies" -> "movies"; "Just added" -> "new"; else -> "trending" }
    val pool = pools.firstOrNull { it.first.kind == kind }?.second ?: return
    showcaseHeroTake(showcase, pool[(nonce + rank) % pool.size], section)
}
