package au.melnerix.tv

/** What happens when an episode ends: go on to the next, ask "Still watching?", or stop for the sleep timer. */
enum class OdAdvance { Allow, AskStillWatching, Sleep }
