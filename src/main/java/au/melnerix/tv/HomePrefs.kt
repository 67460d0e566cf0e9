package au.melnerix.tv

/** The user's home layout + appearance. */
data class HomePrefs(
    val style: HomeStyle = HomeStyle.FEATURED,
    val featured: String? = null,
    val hidden: Set<String> = emptySet(),
    val pinnedApps: List<PinnedApp> = emptyList(),
    val greeting: GreetingStyle = GreetingStyle.TIME_OF_DAY,
    val weather: Boolean = false,
    val tempUnit: TempUnit = TempUnit.AUTOMATIC,
    val widgets: List<String> = emptyList(),
    val appTiles: AppTileStyle = AppTileStyle.WHOLE,
    val header: HeaderStyle = HeaderStyle.COMPACT,
    val tileSize: TileSize = TileSize.MEDIUM,
    val spans: Map<String, TileSpan> = emptyMap(),
    val widgetPlace: WidgetPlace = WidgetPlace.MIXED,
    val weatherButton: Boolean = true,
    val ambientMinutes: Int = 3,
    // Showcase options.
    val showcaseComing: Boolean = true,
    val showcaseMyList: Boolean = true,
    val showcaseNew: Boolean = true,
    val showcasePosters: Boolean = false,
    val showcaseHeight: ShowcaseHeight = ShowcaseHeight.STANDARD,
    val channelRows: List<String> = HomeLayout.CHANNEL_DEFAULT,
)
