package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences

class SnakePrefs(context: Context) {
    val p: SharedPreferences = context.getSharedPreferences("snake", Context.MODE_PRIVATE)

    /** Best score for a mode; each mode keeps its own record. */
    fun best(mode: SnakeMode): Int = p.getInt("best_${mode.name}", 0)

    fun saveBest(mode: SnakeMode, score: Int) {
        // This overwrites without comparing, so the caller decides whether the score beats the
        // stored best.
        p.edit().putInt("best_${mode.name}", score).apply()
    }
}
