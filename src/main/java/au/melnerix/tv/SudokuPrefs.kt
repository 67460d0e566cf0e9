/*
 * Adds per-level best-time lookup to CalmPrefs; 0 means none stored.
 */
package au.melnerix.tv

import android.content.Context

class SudokuPrefs(ctx: Context, name: String) : CalmPrefs(ctx, name) {
    fun bestTime(level: SudokuLevel): Long = p.getLong("best_${level.name}", 0L)
}
