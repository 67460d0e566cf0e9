package au.melnerix.tv

/** The YouTube sign-in prompt on home: the link to open, or an empty link with the [error] to show. */
data class SignInStatus(val url: String, val error: String?)
