/*
 * Keeps per-puzzle solved flags and progress strings under keys built from the puzzle id.
 */
package au.melnerix.tv

import android.content.Context

/** Per-puzzle saved progress and solved flags. */
class CrosswordPrefs(context: Context, name: String) : CalmPrefs(context, name) {

    fun solved(id: String) = p.getBoolean("solved_$id", false)

    /**
     * A null value removes the saved progress.
     */
    fun saveProgress(id: String, value: String?) =
        p.edit().putString("progress_$id", value).apply()

    val solvedCount: Int
        get() = CrosswordPuzzles.ALL.count { solved(it.id) }
}
