package au.melnerix.tv

import android.content.Context

/**
 * The on-device copies of a user's Premium lists (a null user is "guest"), each written whole by
 * [OdWatchlistLambda0]: My List, the Continue entries and the watched entries.
 */
internal object OdWatchlist {
    fun saveList(context: Context, userId: String?, items: List<OdItem>) {
        OdWatchlistLambda0(0, context, userId, items).invoke()
    }

    fun saveContinue(context: Context, userId: String?, entries: List<OdWatchEntry>) {
        OdWatchlistLambda0(1, context, userId, entries).invoke()
    }

    fun saveWatched(context: Context, userId: String?, entries: List<OdWatchedEntry>) {
        OdWatchlistLambda0(2, context, userId, entries).invoke()
    }
}
