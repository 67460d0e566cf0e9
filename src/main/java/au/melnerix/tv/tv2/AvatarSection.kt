package au.melnerix.tv.tv2

/** A block of avatar choices, rendered under an optional title. */
data class AvatarSection(val title: String?, val items: List<AvatarChoice>)
