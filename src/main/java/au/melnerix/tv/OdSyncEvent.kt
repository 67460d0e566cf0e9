/*
 * The updates pushed from another device, each carrying a whole new list of history, watched or
 * watchlist entries.
 */
package au.melnerix.tv

sealed class OdSyncEvent {
    data class HistoryUpdated(@JvmField val entries: List<OdWatchEntry>) : OdSyncEvent()

    data class WatchedUpdated(@JvmField val entries: List<OdWatchedEntry>) : OdSyncEvent()

    data class WatchlistUpdated(@JvmField val items: List<OdWatchEntry>) : OdSyncEvent()
}
