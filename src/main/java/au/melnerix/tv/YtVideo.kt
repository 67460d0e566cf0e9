package au.melnerix.tv

/** One video in a YouTube list. */
data class YtVideo(val id: String, val title: String, val channel: String, val thumb: String)
