package au.melnerix.tv

/**
 * The sleep timer's choices, stepped through in this order: Off (ordinal 0), four timers of
 * [minutes], and the end of the episode (ordinal 5, no deadline).
 */
enum class OdSleepOption(val minutes: Int) {
    Off(0),
    Minutes15(15),
    Minutes30(30),
    Minutes60(60),
    Minutes90(90),
    EndOfEpisode(0);

    /** The panel row's text; the end of the episode reads "end of film" for a film. */
    fun label(isFilm: Boolean): String = when (this) {
        Off -> "Sleep timer: off"
        EndOfEpisode -> if (isFilm) "Sleep at the end of the film" else "Sleep at the end of the episode"
        else -> "Sleep in $minutes min"
    }
}

/** What one tick of the sleep timer does: nothing, warn a minute before, or put the player to sleep. */
enum class OdSleepEvent { None, Warn, Expire }
