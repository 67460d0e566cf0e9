package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class GlowPrefs(context: Context) {
    /**
     * A private preferences file, readable only by this app.
     */
    val p: SharedPreferences = context.getSharedPreferences("glowmaze", Context.MODE_PRIVATE)
}

/** Banks the game's score under "best" when it beats the kept one (the Back action's keepBest). */
fun glowMazeKeepBest(prefs: GlowPrefs, game: MutableState<*>) {
    val g = game.value as GlowMazeGame
    if (g.score > prefs.p.getInt("best", 0)) prefs.p.edit().putInt("best", g.score).apply()
}
