package au.melnerix.tv

/** One link code and the URL it belongs to. */
data class IptvLink(val code: String, val url: String)
