package au.melnerix.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home screen layout: the tile catalogue, the saved tile order and the per-account
 * home preferences, all kept in the "home_layout" shared preferences.
 */
object HomeLayout {

    /** Channel rows shown by default. */
    val CHANNEL_DEFAULT = listOf("coming", "apps", "continue", "games")
    /**
     * Saved channel rows are filtered against this list on load.
     */
    val CHANNEL_ALL = listOf("recommended", "coming", "apps", "continue", "games", "youtube")

    /** The earlier default row order; saved prefs still holding it are moved to [CHANNEL_DEFAULT]. */
    val CHANNEL_DEFAULT_BEFORE = listOf("apps", "continue", "recommended", "games")

    val CHANNEL_LABELS = mapOf(
        "apps" to "Apps",
        "continue" to "Continue watching",
        "recommended" to "Top picks",
        "coming" to "Coming soon",
        "youtube" to "YouTube",
        "games" to "Arcade",
    )

    /**
     * Saved widget ids must match one of these to be kept or shown.
     */
    val WIDGETS = listOf(
        HomeTileInfo("widget:upcoming", "Coming soon"),
        HomeTileInfo("widget:schedule", "Schedule"),
        HomeTileInfo("widget:continue", "Continue watching"),
        HomeTileInfo("widget:snake", "Snake (game)"),
    )

    /** Every widget that can be placed, except the snake game. */
    val ADDABLE_WIDGETS = WIDGETS.filter { it.id != "widget:snake" }

    /**
     * Every tile the account can have: site tiles, feature tiles enabled by [has],
     * pinned apps, the all-apps folder and the placed widgets.
     */
    fun catalog(
        sites: List<Site>,
        has: (String) -> Boolean,
        pinned: List<PinnedApp>,
        widgets: List<String>,
    ): List<HomeTileInfo> = buildList {
        // One tile per site (at most two); repeated names get a #n suffix so ids stay unique.
        if (has("liveEvents")) {
            val seen = mutableMapOf<String, Int>()
            sites.take(2).forEach { s ->
                var key = "site:" + JSONArray().put(s.name)
                // seen counts each encoded name. Two sites named A give site:["A"] and
                // site:["A"]#2.
                val dup = (seen.getOrDefault(key, 0)) + 1
                seen[key] = dup
                if (dup > 1) key = "$key#$dup"
                add(HomeTileInfo(key, s.name))
            }
        }
        if (has("youtube")) add(HomeTileInfo("youtube", "YouTube"))
        if (has("iptv")) add(HomeTileInfo("iptv", "MELNERIX Live"))
        if (has("retrotv")) add(HomeTileInfo("retrotv", "Retro TV"))
        if (has("ondemand")) add(HomeTileInfo("ondemand", "MELNERIX Premium"))
        if (has("folder:games")) add(HomeTileInfo("folder:games", "Arcade"))

        // The first pin of a package wins, so app tile ids stay unique.
        pinned.distinctBy { it.packageName }
            .forEach { add(HomeTileInfo("app:" + it.packageName, it.label)) }
        add(HomeTileInfo("folder:apps", "All apps"))
        // Widget tiles follow the saved order; ids not in WIDGETS are skipped.
        widgets.distinct().forEach { wid ->
            WIDGETS.firstOrNull { it.id == wid }?.let { add(it) }
        }
    }

    /** Forgets the saved tile order of this account. */
    fun clear(context: Context, serverUrl: String, username: String) {
        context.getSharedPreferences("home_layout", Context.MODE_PRIVATE)
            .edit().remove(key(serverUrl, username)).apply()
    }

    /**
     * A fresh account starts in channel style with the upcoming widget on top.
     */
    fun defaultPrefs(): HomePrefs = withShowcaseDefaults(HomePrefs())

    /** True if the app is pinned and its tile isn't hidden. */
    fun isPinned(prefs: HomePrefs, pkg: String): Boolean =
        prefs.pinnedApps.any { it.packageName == pkg } && "app:$pkg" !in prefs.hidden

    fun isWidget(id: String): Boolean = id.startsWith("widget:")

    /**
     * Both parts are JSON-encoded in one array, so quotes or separators in the URL or name stay
     * escaped inside the key.
     */
    fun key(serverUrl: String, username: String): String =
        "order:" + JSONArray().put(serverUrl).put(username)

    /** null when no order is saved for this account. */
    fun load(context: Context, serverUrl: String, username: String): ArrayList<String>? = try {
        parse(context.getSharedPreferences("home_layout", Context.MODE_PRIVATE).getString(key(serverUrl, username), null))
    } catch (_: ClassCastException) {
        null
    }

    /**
     * Reads the saved home preferences. Unknown or broken values fall back to their
     * defaults; older saved versions are migrated and written back.
     */
    fun loadPrefs(context: Context, serverUrl: String, username: String): HomePrefs {
        val raw = context.getSharedPreferences("home_layout", Context.MODE_PRIVATE)
            .getString(prefsKey(serverUrl, username), null)
        // Nothing is written for a missing or blank record, so no migration runs until savePrefs
        // is first called.
        if (raw.isNullOrBlank()) return defaultPrefs()

        var prefs = if (raw.isBlank()) HomePrefs() else try {
            val o = JSONObject(raw)
            val hidden = o.optJSONArray("hidden")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.opt(it) as? String }.toSet()
            } ?: emptySet()
            val pinnedApps = o.optJSONArray("apps")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { app ->
                        val pkg = app.optString("pkg")
                        if (pkg.isBlank()) null else PinnedApp(pkg, app.optString("label").ifBlank { pkg })
                    }
                }
            } ?: emptyList()
            val style = HomeStyle.values().firstOrNull { it.name == o.optString("style") } ?: HomeStyle.FEATURED
            // isNull is true for both a missing key and JSON null, which is how savePrefs writes a
            // null featured. A blank value also reads as null.
            val featured = if (o.isNull("featured")) null else o.optString("featured").takeIf { it.isNotBlank() }
            val greeting = GreetingStyle.values().firstOrNull { it.name == o.optString("greeting") }
                ?: GreetingStyle.TIME_OF_DAY
            val weather = o.optBoolean("weather", false)
            val tempUnit = TempUnit.values().firstOrNull { it.name == o.optString("tempUnit") } ?: TempUnit.AUTOMATIC
            val appTiles = AppTileStyle.values().firstOrNull { it.name == o.optString("appTiles") }
                ?: AppTileStyle.WHOLE
            val header = HeaderStyle.values().firstOrNull { it.name == o.optString("header") } ?: HeaderStyle.COMPACT
            val tileSize = TileSize.values().firstOrNull { it.name == o.optString("tileSize") } ?: TileSize.MEDIUM
            val weatherButton = o.optBoolean("weatherButton", true)
            // Missing or non-numeric values give 3; 90 becomes 60.
            val ambientMinutes = o.optInt("ambientMinutes", 3).coerceIn(0, 60)
            val showcaseComing = o.optBoolean("showcaseComing", true)
            val showcaseMyList = o.optBoolean("showcaseMyList", true)
            val showcaseNew = o.optBoolean("showcaseNew", true)
            val showcasePosters = o.optBoolean("showcasePosters", false)
            val showcaseHeight = ShowcaseHeight.values().firstOrNull { it.name == o.optString("showcaseHeight") }
                ?: ShowcaseHeight.STANDARD
            // Unknown ids and duplicates are dropped; an empty saved array stays empty rather than
            // falling back to CHANNEL_DEFAULT.
            val channelRows = o.optJSONArray("channelRows")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.opt(it) as? String }
                    .filter { it in CHANNEL_ALL }
                    .distinct()
            } ?: CHANNEL_DEFAULT
            val widgetPlace = WidgetPlace.values().firstOrNull { it.name == o.optString("widgetPlace") }
                ?: WidgetPlace.MIXED
            // Entries whose value isn't a TileSpan name are dropped, not reset.
            val spans = o.optJSONObject("spans")?.let { spanObj ->
                spanObj.keys().asSequence().mapNotNull { k ->
                    TileSpan.values().firstOrNull { it.name == spanObj.optString(k) }?.let { k to it }
                }.toMap()
            } ?: emptyMap()
            // Unknown widget ids are dropped here, but duplicates are kept; catalog removes them.
            val widgets = o.optJSONArray("widgets")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.opt(it) as? String }
                    .filter { id -> WIDGETS.any { it.id == id } }
            } ?: emptyList()
            HomePrefs(
                style = style,
                featured = featured,
                hidden = hidden,
                pinnedApps = pinnedApps,
                greeting = greeting,
                weather = weather,
                tempUnit = tempUnit,
                widgets = widgets,
                appTiles = appTiles,
                header = header,
                tileSize = tileSize,
                spans = spans,
                widgetPlace = widgetPlace,
                weatherButton = weatherButton,
                ambientMinutes = ambientMinutes,
                showcaseComing = showcaseComing,
                showcaseMyList = showcaseMyList,
                showcaseNew = showcaseNew,
                showcasePosters = showcasePosters,
                showcaseHeight = showcaseHeight,
                channelRows = channelRows,
            )
        } catch (_: Exception) {
            // A broken record yields a bare HomePrefs. Because raw won't parse below either, the
            // migration then saves the showcase defaults over it.
            HomePrefs()
        }

        // The version markers written by savePrefs tell which migrations already ran.
        val saved = try {
            JSONObject(raw)
        } catch (_: Throwable) {
            null
        }
        // Only the oldest missing marker's migration runs. savePrefs then writes all four markers,
        // so a record lacking showcaseV never gets the rows, gtv or hero steps.
        if (saved == null || !saved.has("showcaseV")) {
            val migrated = withShowcaseDefaults(prefs)
            savePrefs(context, serverUrl, username, migrated)
            return migrated
        }
        if (!saved.has("rowsV")) {
            // This replaces any custom rows with CHANNEL_DEFAULT and forces the channel style.
            val migrated = prefs.copy(style = HomeStyle.CHANNELS, channelRows = CHANNEL_DEFAULT)
            savePrefs(context, serverUrl, username, migrated)
            return migrated
        }
        if (!saved.has("gtvV")) {
            // This only matches the exact earlier list in the same order; a reordered or edited
            // list is kept.
            if (prefs.channelRows == CHANNEL_DEFAULT_BEFORE) {
                prefs = prefs.copy(channelRows = CHANNEL_DEFAULT)
            }
            savePrefs(context, serverUrl, username, prefs)
            return prefs
        }
        if (!saved.has("heroV")) {
            var rows = prefs.channelRows
            // Make sure a "coming" row exists, replacing "recommended" where there is one.
            if ("coming" !in rows) {
                // For example, [apps, recommended] becomes [apps, coming], and [apps] becomes
                // [coming, apps].
                rows = if ("recommended" in rows) {
                    rows.map { if (it == "recommended") "coming" else it }
                } else {
                    listOf("coming") + rows
                }
            }
            val migrated = prefs.copy(channelRows = rows)
            savePrefs(context, serverUrl, username, migrated)
            return migrated
        }
        return prefs
    }

    /** Where the visible tiles go: an optional hero, an optional banner and the grid. */
    data class Placement(
        val hero: String?,
        val banner: String?,
        val grid: List<String>,
    )

    /** Splits an ordered layout into hero, banner and grid for the chosen home style. */
    fun place(layout: ArrayList<String>, prefs: HomePrefs): Placement {
        /**
         * Hidden tiles are removed first, so a hidden tile can never become the hero or the
         * banner.
         */
        val visible = layout.filterTo(ArrayList()) { it !in prefs.hidden }
        // Grid, mosaic and channel styles keep every visible tile in the grid.
        if (prefs.style == HomeStyle.GRID || prefs.style == HomeStyle.MOSAIC || prefs.style == HomeStyle.CHANNELS) {
            return Placement(null, null, visible)
        }
        // "none" turns the hero off; a missing or hidden choice falls back to "ondemand".
        val featured = when (val wanted = prefs.featured) {
            "none" -> null
            null -> "ondemand".takeIf { it in visible }
            else -> wanted.takeIf { it in visible }
                ?: "ondemand".takeIf { it in visible }
        }
        // "ondemand" becomes the banner when it isn't already the hero.
        val banner = "ondemand".takeIf { it in visible && it != featured }
        /**
         * For example, visible [ondemand, iptv, youtube] with featured "iptv" gives hero iptv,
         * banner ondemand and grid [youtube]; each tile appears once.
         */
        return Placement(
            featured,
            banner,
            visible.filterTo(ArrayList()) { it != featured && it != banner },
        )
    }

    /** Reads a saved order; null when it is missing, broken or empty. */
    fun parse(raw: String?): ArrayList<String>? =
        if (raw.isNullOrBlank()) null else try {
            val arr = JSONArray(raw)
            ArrayList<String>().apply {
                // Non-string entries are skipped. An order with none left counts as not saved, so
                // resolve falls back to the catalogue order.
                for (i in 0 until arr.length()) (arr.opt(i) as? String)?.let(::add)
            }.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }

    fun prefsKey(serverUrl: String, username: String): String =
        "prefs:" + JSONArray().put(serverUrl).put(username)

    /**
     * The saved order applied to the available tiles. Saved ids no longer available
     * are dropped; available ids missing from the saved order are inserted at their
     * own index.
     */
    fun resolve(available: ArrayList<String>, stored: List<String>?): List<String> {
        // The available list itself is returned, not a copy.
        if (stored.isNullOrEmpty()) return available
        val avail = available.toSet()
        // distinct keeps the first occurrence, so a duplicated saved id keeps its earliest
        // position.
        val order = stored.filter { it in avail }.distinct().toMutableList()
        available.forEachIndexed { idx, id ->
            // Insert at the tile's catalogue position, clamped to the current size.
            if (id !in order) {
                // For example, available [a, b, c] and stored [c, a] give [c, a] before this loop;
                // b then goes in at index 1, giving [c, b, a].
                order.add(idx.coerceAtMost(order.size), id)
            }
        }
        return order
    }

    fun savePrefs(context: Context, serverUrl: String, username: String, prefs: HomePrefs) {
        val editor = context.getSharedPreferences("home_layout", Context.MODE_PRIVATE).edit()
        val key = prefsKey(serverUrl, username)
        // hidden and spans are sorted so equal prefs always serialize to the same string.
        val json = JSONObject()
            .put("style", prefs.style.name)
            .put("featured", prefs.featured ?: JSONObject.NULL)
            .put("hidden", JSONArray().apply { prefs.hidden.sorted().forEach { put(it) } })
            .put("apps", JSONArray().apply {
                prefs.pinnedApps.forEach { put(JSONObject().put("pkg", it.packageName).put("label", it.label)) }
            })
            .put("greeting", prefs.greeting.name)
            .put("weather", prefs.weather)
            .put("tempUnit", prefs.tempUnit.name)
            .put("widgets", JSONArray().apply { prefs.widgets.forEach { put(it) } })
            .put("appTiles", prefs.appTiles.name)
            .put("header", prefs.header.name)
            .put("tileSize", prefs.tileSize.name)
            .put("spans", JSONObject().apply { prefs.spans.toSortedMap().forEach { (k, v) -> put(k, v.name) } })
            .put("widgetPlace", prefs.widgetPlace.name)
            .put("weatherButton", prefs.weatherButton)
            .put("ambientMinutes", prefs.ambientMinutes)
            .put("showcaseComing", prefs.showcaseComing)
            .put("showcaseMyList", prefs.showcaseMyList)
            .put("showcaseNew", prefs.showcaseNew)
            .put("showcasePosters", prefs.showcasePosters)
            .put("showcaseHeight", prefs.showcaseHeight.name)
            .put("channelRows", JSONArray().apply { prefs.channelRows.forEach { put(it) } })
            .put("showcaseV", 1)
            .put("rowsV", 1)
            .put("gtvV", 1)
            .put("heroV", 1)
            .toString()
        editor.putString(key, json).apply()
    }

    /** The tile's span: its override, else big for "ondemand", wide for widgets, normal otherwise. */
    fun spanOf(prefs: HomePrefs, id: String): TileSpan =
        prefs.spans[id] ?: when {
            // A saved span in prefs.spans takes precedence over these defaults.
            id == "ondemand" -> TileSpan.BIG
            isWidget(id) -> TileSpan.WIDE
            else -> TileSpan.NORMAL
        }

    /** Channel style with the upcoming widget first, full width, on top. */
    fun withShowcaseDefaults(prefs: HomePrefs): HomePrefs {
        // An existing FULL or FULL_TALL span is kept; any other span becomes FULL_TALL.
        val upcoming = prefs.spans["widget:upcoming"]
            ?.takeIf { it == TileSpan.FULL || it == TileSpan.FULL_TALL }
            ?: TileSpan.FULL_TALL
        return prefs.copy(
            style = HomeStyle.CHANNELS,
            widgets = listOf("widget:upcoming") + (prefs.widgets - "widget:upcoming"),
            spans = prefs.spans + ("widget:upcoming" to upcoming),
            widgetPlace = WidgetPlace.TOP,
        )
    }
}
