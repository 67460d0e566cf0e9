package au.melnerix.tv

/** A pinned app: package name plus display label. */
data class PinnedApp(val packageName: String, val label: String)
