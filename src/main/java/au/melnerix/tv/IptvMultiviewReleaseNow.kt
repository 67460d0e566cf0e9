package au.melnerix.tv

/** Release hook that never handles the press; always answers false. */
internal val releaseNowCheck: suspend (IptvStream, Int, () -> Unit) -> Boolean = { _, _, _ -> false }
