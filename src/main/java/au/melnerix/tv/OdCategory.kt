package au.melnerix.tv

/** A genre category row: a shelf name plus its movie and TV genre ids. */
data class OdCategory(val name: String, val movieGenreId: Int?, val tvGenreId: Int?)
