package au.melnerix.tv

import android.content.Context

/** The Gems screen's phases. */
enum class GemsPhase { MENU, PLAYING, PAUSED, OVER }

/** Where the board is in resolving a move: at rest, matches marked, cleared, refilled. */
enum class GemsStage { SETTLED, MATCHED, CLEARED, FALLEN }

/** The ways to play: against the clock ([seconds] to score), or untimed until no move is left. */
enum class GemsMode(val label: String, val seconds: Int) {
    TIMED("Timed", 90),
    ENDLESS("Endless", 0),
}

/** Gems' preferences: the mode ("mode", read by the UI), sound, and the best score per mode. */
class GemsPrefs(context: Context, name: String) : CalmPrefs(context, name) {
    /** 0 when no score is kept for the mode. */
    fun best(mode: GemsMode): Int = p.getInt("best_${mode.name}", 0)

    /** Overwrites without comparing; the caller checks that the score beats the best. */
    fun saveBest(mode: GemsMode, score: Int) {
        p.edit().putInt("best_${mode.name}", score).apply()
    }
}
