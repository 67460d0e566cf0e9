package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences

class InvadersPrefs(context: Context) {
    /**
     * MODE_PRIVATE keeps the "invaders" store readable only by this app.
     */
    val p: SharedPreferences = context.getSharedPreferences("invaders", Context.MODE_PRIVATE)

    /** Banks [score] as the best when it beats the stored one. */
    fun keepBest(score: Int) {
        if (score > p.getInt("best", 0)) p.edit().putInt("best", score).apply()
    }
}
