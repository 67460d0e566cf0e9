package au.melnerix.tv

import android.content.Context

/** Preferences for Mines, including the best result per level. */
class MinesPrefs(context: Context, name: String) : CalmPrefs(context, name) {
    /**
     * Keyed by level name; 0 when no result has been saved for that level.
     */
    fun best(level: MinesLevel): Long = p.getLong("best_${level.name}", 0L)
}
