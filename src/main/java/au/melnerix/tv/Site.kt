package au.melnerix.tv

/** A listed site with an optional image. */
data class Site(val id: String, val name: String, val url: String, val image: String?)
