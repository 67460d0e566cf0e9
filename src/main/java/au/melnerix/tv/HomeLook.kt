package au.melnerix.tv

/*
 * The home layout and appearance choices kept in HomePrefs (stored by name, read back with
 * values().firstOrNull { it.name == .. }); each [label] is the choice's text in Settings, in the
 * order the rows' help texts describe them.
 */

/** Home layout: one big tile, every tile the same size, Mixed sizes, or Showcase rows. */
enum class HomeStyle(val label: String) {
    FEATURED("Big tile"),
    GRID("Grid"),
    MOSAIC("Mixed sizes"),
    CHANNELS("Showcase rows"),
}

/** "Good evening", "Good evening, <name>", or no greeting at all. */
enum class GreetingStyle(val label: String) {
    TIME_OF_DAY("Good evening"),
    WITH_NAME("With your name"),
    NONE("No greeting"),
}

/** How an app's picture sits in its tile: the whole banner (never cut or stretched) or filling the tile. */
enum class AppTileStyle(val label: String) {
    WHOLE("Whole banner"),
    FILL("Fill the tile"),
}

/** Compact: date and weather on one slim line beside the clock. Greeting: the big greeting with the date under it. */
enum class HeaderStyle(val label: String) {
    COMPACT("Compact"),
    GREETING("Greeting"),
}

/** Small fits more tiles (three rows); Large shows fewer, bigger ones; Medium is as it always was. */
enum class TileSize(val label: String) {
    SMALL("Small"),
    MEDIUM("Medium"),
    LARGE("Large"),
}

/** Where the widgets go: among the apps, all together at the top, or on their own page under the apps. */
enum class WidgetPlace(val label: String) {
    MIXED("Among the apps"),
    TOP("At the top"),
    PAGE("Own page"),
}

/** How much of the first screen the Showcase takes (GtvHomeBox: 42%, 57%, the whole screen). */
enum class ShowcaseHeight(val label: String) {
    SHORT("Short"),
    STANDARD("Standard"),
    FULL("Whole screen"),
}

/**
 * A tile's size on the Mixed sizes home (HomePrefs.spans by tile id, stored by name; HomeLayout.spanOf gives the
 * default): Normal, Wide or Big, and the full-width FULL and FULL_TALL the Showcase rows style puts the upcoming
 * widget in.
 */
enum class TileSpan { NORMAL, WIDE, BIG, FULL, FULL_TALL }
