package au.melnerix.tv

/** Where a tile sits on home: the big hero tile, the wide banner, or a grid cell. */
enum class SlotKind { HERO, BANNER, GRID }

/**
 * A tile in a home slot. The dashboard's pieces name the same tile HomeSlot (SlotClickHandler,
 * StartEditAfterDelay, ScrollGridToFocus) and HomeTile (DashboardRearrangeExit): it is [ExtraTile].
 */
internal typealias HomeSlot = ExtraTile

/** A tile of the home layout or the edit menu's catalogue; see [HomeSlot]. */
internal typealias HomeTile = ExtraTile
