package au.melnerix.tv

/** The arcade rows are keyed by the retro system. */
typealias GameSystem = RetroSystem

/**
 * A game of the arcade. [fileName] is the asset path of a bundled ROM (ArcadeActivity) or the
 * file name of a server ROM ([synced], ServerRoms.list); [cover] is a file beside it, or null.
 */
data class RetroGame(
    val system: RetroSystem,
    val title: String,
    val fileName: String,
    val cover: String?,
    val synced: Boolean,
) {
    /** Unique per game: server names are unique only within their system. */
    val romPath: String get() = if (synced) "${system.key}/$fileName" else fileName
}
