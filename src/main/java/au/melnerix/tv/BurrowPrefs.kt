package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class BurrowPrefs(context: Context) {
    /**
     * Every instance opens the same app-private "burrow" file, so values are shared between
     * instances.
     */
    val p: SharedPreferences = context.getSharedPreferences("burrow", Context.MODE_PRIVATE)
}

/** Banks the game's score under "best" when it beats the kept one (the Back action's keepBest). */
fun burrowKeepBest(prefs: BurrowPrefs, game: MutableState<*>) {
    val g = game.value as BurrowGame
    if (g.score > prefs.p.getInt("best", 0)) prefs.p.edit().putInt("best", g.score).apply()
}
