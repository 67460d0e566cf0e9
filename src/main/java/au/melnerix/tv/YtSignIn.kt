package au.melnerix.tv

/** A sign-in code and the URL to enter it at. */
data class YtSignIn(val code: String, val url: String)
